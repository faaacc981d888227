/*
 * Recognises calls to formatMessage with a String, Object array and Locale that return String, and
 * hands them to matchDescriptor with MessageSourceSupportAspect's internal name.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.propagation.MessageSourceSupportAspect;

public class MessageSourceFormatMatcher extends MethodMatcher {
	private final static String formatAspectName = internalName(MessageSourceSupportAspect.class);
			
	/**
	 * Matches formatMessage(String, Object[], Locale) returning String. The descriptor comparison
	 * ignores case.
	 */
	public static boolean isFormatMessageCall(MethodContext context, int pos, String owner, String name, String desc, boolean itf) {
		// The name is compared case-sensitively, unlike the descriptor.
		if (name.equals("formatMessage") && desc.equalsIgnoreCase("(Ljava/lang/String;[Ljava/lang/Object;Ljava/util/Locale;)Ljava/lang/String;")) {
			// The literal passed here equals name, since the check above has just confirmed it.
			return matchDescriptor(context, formatAspectName, "formatMessage", owner, RECEIVER_DESC, desc, itf);			
		}		
		return false;
	}
	
}

/*
 * Decides whether a visited method call is either a put(Object,Object) returning Object or a
 * setContent(Class,Object) returning void, and if so hands the match to matchDescriptor together
 * with MessageAspect's internal name. That call decides the final result.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.dataflow.asm.aspects.source.MessageAspect;

public class MessageMatcher extends MethodMatcher {
	/**
	 * Computed once when the class is initialised and shared by every match.
	 */
	private final static String messageAspectName = internalName(MessageAspect.class);
			
	/**
	 * put(Object,Object) is always matched. setContent(Class,Object) is matched only while SOAP
	 * origin instrumentation is enabled, and otherwise falls through to false.
	 */
	public static boolean isPutOrSoapCall(MethodContext context, int pos, String owner, String name, String desc, boolean itf) {
		// Both name and full descriptor must be equal, so put overloads with any other parameter
		// or return types are not matched.
		if (name.equals("put") && desc.equals("(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")) {
			return matchDescriptor(context, messageAspectName, name, owner, RECEIVER_DESC, desc, itf);			
		} else if (name.equals("setContent") && desc.equals("(Ljava/lang/Class;Ljava/lang/Object;)V")) {
			if(Inputs.shouldInstrument(VulnerabilityOriginType.SOAP))
				return matchDescriptor(context, messageAspectName, name, owner, RECEIVER_DESC, desc, itf);			
		} 
		return false;
	}
	
}

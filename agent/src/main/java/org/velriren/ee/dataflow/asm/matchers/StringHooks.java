/*
 * Maps String method call sites to StringAspect callbacks, picking an aspect method name and
 * descriptor for each String method and overload. hookStringCall switches on the first character
 * of the name, then compares the full name and descriptor, and hands the chosen target to one of
 * the MethodMatcher helpers. The working mode is read once and decides how getBytes is hooked and
 * whether toCharArray is hooked at all. Constructor calls look at context.pendingOperands to tell
 * whether a NEW java/lang/String came before them.
 */
package org.velriren.ee.dataflow.asm.matchers;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.dataflow.asm.aspects.propagation.StringAspect;
import org.velriren.ee.dataflow.asm.core.checks.Callbacks;

/**
 * Matches calls to String methods and redirects them to the propagation
 * callbacks on StringAspect.
 */
public class StringHooks extends MethodMatcher {

	/**
	 * Owner passed to every helper call below.
	 */
	private static final String stringAspectClass = internalName(StringAspect.class);

	/**
	 * Descriptor chars of String, handed to matchDescriptor for instance methods such as concat,
	 * replace(char,char), substring and split.
	 */
	private static char[] stringClassChars = classDescriptor(String.class);

	/**
	 * Static and final, so it is read once at class initialization and a later change of mode is
	 * not seen here.
	 */
	private static final WorkingMode workingMode = ContextHolder.getWorkingMode();

	/**
	 * Entry point for all String method calls: dispatches on the method name to
	 * a per-method rewriter. Returns true if the call was redirected to the
	 * aspect, false otherwise.
	 */
	public static boolean hookStringCall(MethodContext context, int opcode, String owner, String name, String desc,
			boolean external) {

		// JVM method names are never empty, so charAt(0) is always valid. For example, "concat"
		// lands in case 'c', and the full name is still compared inside each case.
		switch (name.charAt(0)) {
			case '<':
				if (name.equals("<init>")) {

					// True when the pending operands show a NEW of java/lang/String just before
					// this constructor call.
					boolean followsNew = followsNewInstance(context.pendingOperands, "java/lang/String");

					// The String, StringBuffer and StringBuilder copy constructors are hooked only
					// after a NEW String, and they pass DUP_X2 to matchInvokeWith.
					if (followsNew && desc.equals("(Ljava/lang/String;)V")) {
						return matchInvokeWith(context, opcode, owner, name, desc,
								external, stringAspectClass, "init", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", Opcodes.DUP_X2);

					} else if (followsNew && desc.equals("(Ljava/lang/StringBuffer;)V")) {
						return matchInvokeWith(context, opcode, owner, name, desc,
								external, stringAspectClass, "init", "(Ljava/lang/StringBuffer;Ljava/lang/String;)Ljava/lang/String;", Opcodes.DUP_X2);

					} else if (followsNew && desc.equals("(Ljava/lang/StringBuilder;)V")) {
						return matchInvokeWith(context, opcode, owner, name, desc,
								external, stringAspectClass, "init", "(Ljava/lang/StringBuilder;Ljava/lang/String;)Ljava/lang/String;", Opcodes.DUP_X2);

					} else if (desc.equals("([B)V")) {
						// The byte[] constructor is hooked whether or not a NEW String came before
						// it.
						return matchInvokeWith(context, opcode, owner, name, desc,
								external, stringAspectClass, "init", "([BLjava/lang/String;)Ljava/lang/String;", Opcodes.DUP_X2);

					} else if (desc.equals("([BLjava/lang/String;)V") && isColdFusionUrlScope(context.owner)) {
						// Hooked only inside coldfusion/filter/UrlScope. The callback emits DUP2,
						// which copies the two arguments before the aspect call.
						boolean handled = matchWithAction(Callbacks.of(opcodesRunnable(context.visitor, Opcodes.DUP2)), context,
								stringAspectClass, "initWithCharset", owner, desc, "([BLjava/lang/String;)Ljava/lang/String;", external);
						// Without a preceding NEW, the String returned by initWithCharset is
						// dropped with POP so the value does not stay on the stack.
						if (handled && !followsNew) {
							context.visitor.visitInsn(Opcodes.POP);

						}
						return handled;
					}
				}
				break;

			case 'c':
				// concat
				if (name.equals("concat")) {
					// An analyzed context selects the concat1 callback, and every other context
					// selects concat.
					if(context.analyzed) {
						return matchDescriptor(context, stringAspectClass, "concat1", owner, stringClassChars, desc, external);
					}
					return matchDescriptor(context, stringAspectClass, "concat", owner, stringClassChars, desc, external);
				}
				break;
			case 'f':

				if (name.equals("format")) {

					// An overload is chosen by whether its descriptor mentions Locale, and the
					// aspect descriptor is then fixed to that overload's shape.
					if(desc.contains("Locale")) {
						return match(context, stringAspectClass, "format", owner, desc,
								"(Ljava/util/Locale;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;", external);
					}

					// format
					return match(context, stringAspectClass, "format", owner, desc,
							"(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;", external);
				}
				break;
			case 'g':
				// getBytes
				if (name.equals("getBytes")) {

					// The mode comes from the working mode and context.external, not from the
					// external parameter. NONE leaves getBytes unhooked, and control falls through
					// to return false.
					final StringAspect.InternalMethods.GetBytes mode = StringAspect.InternalMethods.GetBytes
							.getMode(workingMode, context.external);
					if (mode != StringAspect.InternalMethods.GetBytes.NONE) {

						Callbacks callbacks = Callbacks.of(new Runnable() {
							@Override
							public void run() {
								context.visitor.visitLdcInsn(mode.ordinal());
							}
						});

						if (desc.equals("()[B")) {
							return matchWithAction(callbacks, context, stringAspectClass, "getBytes", owner, desc,
									"(Ljava/lang/String;I)[B", external);
						} else if (desc.equals("(Ljava/lang/String;)[B")) {
							return matchWithAction(callbacks, context, stringAspectClass, "getBytes", owner, desc,
									"(Ljava/lang/String;Ljava/lang/String;I)[B", external);
						} else if (desc.equals("(Ljava/nio/charset/Charset;)[B")) {
							return matchWithAction(callbacks, context, stringAspectClass, "getBytes", owner, desc,
									"(Ljava/lang/String;Ljava/nio/charset/Charset;I)[B", external);
						}
					}
				}
				break;
			case 'r':
				// replace
				if (name.equals("replace")) {
					// replace(char,char) goes through matchDescriptor, while the CharSequence
					// overload gets an explicit aspect descriptor.
					if(desc.contains("(CC")) {
						return matchDescriptor(context, stringAspectClass, "replace", owner, stringClassChars, desc, external);
					}
					return match(context, stringAspectClass, "replace", owner, desc,
							"(Ljava/lang/String;Ljava/lang/CharSequence;Ljava/lang/CharSequence;)Ljava/lang/String;",
							external);

				} else if (name.equals("replaceAll")) {
					return match(context, stringAspectClass, "replaceAll", owner, desc,
							"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", external);

				} else if (name.equals("replaceFirst")) {
					return match(context, stringAspectClass, "replaceFirst", owner, desc,
							"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", external);
				}
				break;
			case 's':
				// substring
				if (name.equals("substring")) {
					// INT
					if (desc.equals("(I)Ljava/lang/String;")) {
						// Both substring overloads go to the same aspect method name, and
						// matchDescriptor tells them apart by desc.
						return matchDescriptor(context, stringAspectClass, "substring", owner, stringClassChars, desc, external);
						// INT INT
					} else {
						return matchDescriptor(context, stringAspectClass, "substring", owner, stringClassChars, desc, external);
					}

				} else if (name.equals("subSequence") && desc.equals("(II)Ljava/lang/CharSequence;")) {
					// Only the (int,int) subSequence form is hooked.
					return matchDescriptor(context, stringAspectClass, "subSequence", owner, stringClassChars, desc, external);
				} else if (name.equals("split")) {

					if (desc.equals("(Ljava/lang/String;I)[Ljava/lang/String;")) {

						return matchDescriptor(context, stringAspectClass, "split", owner, stringClassChars, desc, external);

					} else {

						return matchDescriptor(context, stringAspectClass, "split", owner, stringClassChars, desc, external);

					}
				}
				break;
			case 't':
				// toLowerCase
				if (name.equals("toLowerCase")) {

					if(desc.contains("Locale")) {
						return match(context, stringAspectClass, "toLowerCase", owner, desc,
								"(Ljava/lang/String;Ljava/util/Locale;)Ljava/lang/String;", external);
					}

					return match(context, stringAspectClass, "toLowerCase", owner, desc, "(Ljava/lang/String;)Ljava/lang/String;",
							external);

					// toUpperCase
				} else if (name.equals("toUpperCase")) {

					if(desc.contains("Locale")) {
						return match(context, stringAspectClass, "toUpperCase", owner, desc,
								"(Ljava/lang/String;Ljava/util/Locale;)Ljava/lang/String;", external);
					}

					return match(context, stringAspectClass, "toUpperCase", owner, desc, "(Ljava/lang/String;)Ljava/lang/String;",
							external);

					// trim
				} else if (name.equals("trim")) {

					return match(context, stringAspectClass, "trim", owner, desc, "(Ljava/lang/String;)Ljava/lang/String;",
							external);
				} else if (name.equals("toCharArray") && isStringHookActive(context.owner)) {
					return match(context, stringAspectClass, "toCharArray", owner, desc, "(Ljava/lang/String;)[C",
							external);
				}
				break;
		}
		// Also reached when a case's name or descriptor checks fail, because each case ends in
		// break.
		return false;
	}

	/**
	 * True in FULL_DETECTION mode, or in any mode when the class being analyzed is the named
	 * jettison reader.
	 */
	private static boolean isStringHookActive(String owner) {
		return workingMode == WorkingMode.FULL_DETECTION
				|| owner.equals("org/codehaus/jettison/AbstractXMLStreamReader");
	}

	/**
	 * Exact comparison of the internal name of the class being analyzed.
	 */
	private static boolean isColdFusionUrlScope(String owner) {
		return owner.equals("coldfusion/filter/UrlScope");
	}

}

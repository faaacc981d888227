/*
 * Emits bytecode that passes the instrumented value through a static trace method on
 * TraceClassAspect, along with three strings: the aspect name, the instrumented method and a
 * caller location. The trace overload is chosen from the last parameter type in the rule
 * descriptor. A reference type gets the Object variant plus a cast. A primitive listed in
 * primitiveDescriptors gets the matching primitive variant. The remaining cases fall back on a
 * no-argument check. splitArgumentTypes breaks a descriptor into its type descriptors.
 */
package org.velriren.ee.dataflow.asm.core.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.dataflow.asm.aspects.propagation.TraceClassAspect;
import org.velriren.ee.dataflow.asm.instrument.ClassHookAdapter;
import org.velriren.ee.dataflow.asm.matchers.MatchRule;
import org.velriren.ee.dataflow.asm.matchers.MethodContext;
import lib.org.objectweb.asm.Opcodes;

public class TraceEmitter implements InstrumentationCheck {

	/**
	 * The slash-separated internal name, which is the form visitMethodInsn expects for an owner.
	 */
	private static final String TRACE_CLASS_NAME = TraceClassAspect.class.getName().replace(".", "/");

	@Override
	public boolean check(Callbacks callbacks, MethodContext methodContext, MatchRule rule) {

		String aspectName, aspectMethod, originCaller, params, returnType;

		// Marker method names stand for class hooks, so their display name comes from the matching
		// HookMarker; other rules are shown as owner.method().
		if(ClassHookAdapter.HookMarker.isMarkerName(rule.methodName)) {
			aspectName = ClassHookAdapter.HookMarker.findByLabel(rule.methodName).getAspectName();
		} else {
			aspectName = rule.owner.replace('/', '.') + "." + rule.methodName + "()";
		}
		aspectMethod = methodContext.owner.replace('/', '.') + "." + methodContext.name + "()";
		originCaller = methodContext.owner.replace('/', '.') + "." + methodContext.name + "(" + methodContext.owner.substring(methodContext.owner.lastIndexOf('/') + 1) + ".java:" + methodContext.line + ")";

		// Parameter text is taken only for calls made with the shared EMPTY callbacks and rules
		// not named "init". Otherwise params stays empty and the branches below fall back on the
		// descriptor and opcode.
		if ((callbacks == Callbacks.EMPTY) && (!rule.methodName.equals("init"))) {
			params = rule.descriptor.substring(rule.descriptor.indexOf('(') + 1, rule.descriptor.lastIndexOf(')'));
		} else {
			params = "";
		}

		// "U" survives only when params is empty.
		returnType = "U";

		String typeDescriptor[] = splitArgumentTypes(rule.descriptor);
		
		if (params.endsWith(";")) {
			returnType = typeDescriptor[typeDescriptor.length - 1];
		} else {
			if (params.length() > 0) {
				returnType = typeDescriptor[typeDescriptor.length - 1];
			} 
		}

		// These constants go on the stack above the traced value, matching trace signatures that
		// take the value first and the three strings after it.
		methodContext.visitor.visitLdcInsn(aspectName);
		methodContext.visitor.visitLdcInsn(aspectMethod);
		methodContext.visitor.visitLdcInsn(originCaller);

		// Example: params "Ljava/lang/String;" makes returnType "Ljava/lang/String;", so the
		// Object overload is called and its result is cast to "java/lang/String", the descriptor
		// without the leading L and trailing semicolon.
		if (returnType.startsWith("L")) {
			methodContext.visitor.visitMethodInsn(
					Opcodes.INVOKESTATIC, 
					TRACE_CLASS_NAME, 
					"trace", 
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",	
					false);
			methodContext.visitor.visitTypeInsn(Opcodes.CHECKCAST, returnType.substring(1, returnType.length()-1));
		} else {
			// Example: descriptor "(I)I" gives returnType "I". If "I" is listed, the call uses
			// "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)I".
			if(TraceClassAspect.primitiveDescriptors.contains(returnType)) {
				methodContext.visitor.visitMethodInsn(
						Opcodes.INVOKESTATIC, 
						TRACE_CLASS_NAME, 
						"trace", 
						"(" + returnType + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)" + returnType,
						false);		
			} else {
				// A rule with no arguments called with a non-static opcode takes the Object
				// overload and a cast to rule.returnType. Every other case calls the void
				// overload, which consumes only the three strings.
				if ((params.length() == 0) && (rule.descriptor.startsWith("()")) && (methodContext.opcode != Opcodes.INVOKESTATIC)) {

					methodContext.visitor.visitMethodInsn(
							Opcodes.INVOKESTATIC, 
							TRACE_CLASS_NAME, 
							"trace", 
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",	
							false);
					methodContext.visitor.visitTypeInsn(Opcodes.CHECKCAST, rule.returnType);
				} else {
					methodContext.visitor.visitMethodInsn(
							Opcodes.INVOKESTATIC, 
							TRACE_CLASS_NAME, 
							"trace", 
							"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", 
							false);
				}
			}
		}

		return true;
	}

	/**
	 * Maps each parameter type to one char: 'L' for objects and arrays, and the primitive letter
	 * itself otherwise. Example: "(I[JLjava/lang/String;)V" gives I, L, L. Any longer token
	 * throws.
	 */
	public static char[] toTypeChars(String descriptor) {
		String typeDescriptor[] = splitArgumentTypes(descriptor);
		char[] types= new char[typeDescriptor.length];
		int index = 0;
		for(String desc: typeDescriptor) {
			char typeMarker;
			if(desc.startsWith("L") || desc.startsWith("[")) {
				//array and full type are objects
				typeMarker = 'L';
			} else {
				if(desc.length() <= 1) {
					//primitive type such as "C", "D", "I"
					typeMarker = desc.charAt(0);
				} else {
					throw new RuntimeException();
				}
			}
			types[index] = typeMarker;
			index++;
		}
		return types;
	}

	public static String[] splitArgumentTypes(String descriptor) {
		// A descriptor with only one of the two parentheses is rejected. With neither, the whole
		// string is scanned as a plain list of types.
		int start = descriptor.indexOf('(');
		int end = descriptor.lastIndexOf(')');
		
		if((start == -1 && end != -1) || (start != -1 && end == -1)) {
			System.err.println(start);
			System.err.println(end);
			throw new RuntimeException();
		}
		
		String args;
		if(start == -1 && end == -1) {
			args = descriptor;
		} else {
			args = descriptor.substring(start + 1,end);
		}
		
		// Example: "(I[JLjava/lang/String;)V" splits into "I", "[J" and "Ljava/lang/String;"; the
		// return type after ')' is never scanned.
		Pattern p = Pattern.compile("\\[*L[^;]+;|\\[[ZBCSIFDJ]|[ZBCSIFDJ]");
		Matcher m = p.matcher(args);
		List<String> types = new ArrayList<String>();
		while (m.find()) {
			String currentType = m.group();
			types.add(currentType);
		}
		
		return types.toArray(new String[types.size()]);
	}
}

/*
 * Routes Class.forName calls through ClassAspect, but only while the method context is not yet
 * analyzed. The one-argument form gets a DUP before the original call. The three-argument form is
 * redirected to a private static stub on the instrumented class, named by the CLASS_FOR_NAME hook
 * label. The marker is then reported through context.listener, and emitForNameStub writes the stub
 * body.
 */
package org.velriren.ee.dataflow.asm.matchers;

import static lib.org.objectweb.asm.Opcodes.ALOAD;
import static lib.org.objectweb.asm.Opcodes.ARETURN;
import static lib.org.objectweb.asm.Opcodes.DUP;
import static lib.org.objectweb.asm.Opcodes.ILOAD;
import static lib.org.objectweb.asm.Opcodes.INVOKESTATIC;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.sink.ClassAspect;
import org.velriren.ee.dataflow.asm.instrument.ClassHookAdapter;

/**
 * Matches the Class.forName calls, routing them through ClassAspect. The
 * three-argument variant is redirected to a shared stub on the instrumented
 * class.
 */
public class ClassForNameMatcher extends MethodMatcher {

	private static final String CLASS_NAME = internalName(ClassAspect.class);
	private static final String FOR_NAME_DESC = "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;";

	public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
		// Once the context is analyzed, neither form matches and the call stays as it was.
		if (!context.analyzed) {
			if (name.equals("forName") && desc.equals("(Ljava/lang/String;)Ljava/lang/Class;")) {
				// Stack str becomes str, str after the DUP; the call leaves str, Class, which the
				// aspect's (String, Class)Class descriptor takes.
				return matchInvoke(context, opcode, owner, name, desc, isInterface, CLASS_NAME,
						"(Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Class;", DUP);				
			}
			if (name.equals("forName") && desc.equals(FOR_NAME_DESC)) {
				// The target is context.owner and the method name is the hook label. The stub
				// keeps the original descriptor, so the arguments already on the stack fit it
				// unchanged.
				match(context, context.owner, ClassHookAdapter.HookMarker.CLASS_FOR_NAME.getLabel(), owner, desc, desc, false);
				context.listener.accept(ClassHookAdapter.HookMarker.CLASS_FOR_NAME);
				return true;
			}			
		}
		return false;
	}

	/**
	 * Emits the shared Class.forName(String, boolean, ClassLoader) stub marked
	 * private + static.
	 */
	public static void emitForNameStub(ClassHookAdapter adapter) {
		MethodVisitor stub = adapter.visitMethod(
				Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC,
				ClassHookAdapter.HookMarker.CLASS_FOR_NAME.getLabel(),
				FOR_NAME_DESC,
				null,
				new String[] { "java/lang/ClassNotFoundException" });
		stub.visitCode();
		// ClassAspect.forName(className) side-effect
		stub.visitVarInsn(ALOAD, 0);
		// Stub locals are 0 for the name, 1 for the initialize flag and 2 for the loader.
		// ClassAspect sees the name before the real lookup, which can throw the declared
		// ClassNotFoundException.
		stub.visitMethodInsn(INVOKESTATIC, "org/velriren/ee/dataflow/asm/aspects/sink/ClassAspect", "forName", "(Ljava/lang/String;)V", false);
		// return Class.forName(className, initialize, classLoader)
		stub.visitVarInsn(ALOAD, 0);
		stub.visitVarInsn(ILOAD, 1);
		stub.visitVarInsn(ALOAD, 2);
		stub.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName", FOR_NAME_DESC, false);
		stub.visitInsn(ARETURN);
		// Max stack 3 holds the three reloaded arguments; max locals 4 is one more than the three
		// parameter slots.
		stub.visitMaxs(3, 4);
		stub.visitEnd();
	}
}

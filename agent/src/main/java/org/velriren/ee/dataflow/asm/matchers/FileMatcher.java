/*
 * Intercepts java.io.File constructor calls that directly follow NEW File and DUP, routing them to
 * FileAspect methods named init or initFile. Once the context is analyzed, the String form and the
 * File-plus-String form are skipped. The URI form and the two-String form are tried in either
 * state.
 */
package org.velriren.ee.dataflow.asm.matchers;

import static lib.org.objectweb.asm.Opcodes.DUP2;
import static lib.org.objectweb.asm.Opcodes.DUP_X2;

import org.velriren.ee.dataflow.asm.aspects.sink.io.FileAspect;
import org.velriren.ee.dataflow.asm.core.checks.Callbacks;

/**
 * Matches the java.io.File constructors, emitting a call like
 * <code>FileAspect.init(stringRef, file)</code>.
 */
public class FileMatcher extends MethodMatcher {

    private static final String FILE_NAME = internalName(FileAspect.class);

	public static boolean matches(final MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
		if (name.equals(INIT_NAME) && followsNewInstance(context.pendingOperands, "java/io/File")) {
			if (desc.equals("(Ljava/lang/String;)V")) {
				if (context.analyzed)
					return false;
				// Stack ref, ref, path becomes path, ref, ref, path. The constructor takes the top
				// three, leaving the path and the new File for init(String, File)File.
				return matchInvokeWith(context, opcode, owner, name, desc, isInterface, FILE_NAME, "init",
						"(Ljava/lang/String;Ljava/io/File;)Ljava/io/File;", DUP_X2);
			}
			if (desc.equals("(Ljava/net/URI;)V")) {
				// Same layout as the String form, with the URI copied below the two references.
				return matchInvokeWith(context, opcode, owner, name, desc, isInterface, FILE_NAME, "init",
						"(Ljava/net/URI;Ljava/io/File;)Ljava/io/File;", DUP_X2);
			}
			if (desc.equals("(Ljava/lang/String;Ljava/lang/String;)V")) {
				// Runs DUP2 and then the re-emitted constructor. The aspect's descriptor here
				// returns void, unlike the File-returning forms.
				return matchWithAction(
						Callbacks.of(opcodesRunnable(context.visitor, DUP2))
								.andThen(invokeRunnable(context, opcode, owner, name, desc, isInterface)),
						context, FILE_NAME, "init", owner, desc, "(Ljava/lang/String;Ljava/lang/String;)V",
						isInterface);
			}
			if (desc.equals("(Ljava/io/File;Ljava/lang/String;)V")) {
				if (context.analyzed)
					return false;
				// Stack ref, ref, parent, child becomes ref, child, ref, parent, child. After the
				// constructor only child sits above the File, and initFile(String)V consumes it.
				return matchInvokeWith(context, opcode, owner, name, desc, isInterface, FILE_NAME, "initFile",
						"(Ljava/lang/String;)V", DUP_X2);
			}
		}
		return false;
	}
}

/*
 * Intercepts print, println and write calls and routes them through JspWriterAspect. Each match
 * chains some stack instructions, the re-emitted original call and an aspect call built from the
 * original descriptor. A Writer receiver is put in front, except for write(String, int, int), and
 * the void return becomes String or Object. The String forms are skipped once the context is
 * analyzed; the Object forms match in either state.
 */
package org.velriren.ee.dataflow.asm.matchers;

import static lib.org.objectweb.asm.Opcodes.DUP2;
import static lib.org.objectweb.asm.Opcodes.DUP2_X1;
import static lib.org.objectweb.asm.Opcodes.DUP_X2;
import static lib.org.objectweb.asm.Opcodes.POP;
import static lib.org.objectweb.asm.Opcodes.SWAP;

import java.io.Writer;

import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.dataflow.asm.aspects.sink.io.JspWriterAspect;
import org.velriren.ee.dataflow.asm.core.checks.Callbacks;

/**
 * Matches the print, println and write methods taking a String or Object,
 * rearranging the operand stack and routing the written value and the writer
 * through JspWriterAspect.
 */
public class JspWriterMatcher extends MethodMatcher {

	private static final String JSP_WRITER_NAME = internalName(JspWriterAspect.class);
	private static final char[] WRITER_DESC = classDescriptor(Writer.class);
	
	public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc,
			boolean isInterface) {
		// print(Object) / print(String) / println(String) / println(Object)		
		final MethodVisitor visitor = context.visitor;
		// Any String in the descriptor sends the call here, ahead of the Object branch.
		if (desc.contains("Ljava/lang/String") && (name.equals("print") || name.equals("println"))) {
			// When the context is analyzed this branch emits nothing. The else-if chain skips the
			// other branches, so the method returns false.
			if (!context.analyzed)
				return matchWithAction(Callbacks.of(opcodesRunnable(visitor, DUP2)).andThen(opcodesRunnable(visitor, SWAP, POP))
						.andThen(invokeRunnable(context, opcode, owner, name, desc, isInterface)), context,
						JSP_WRITER_NAME, name, owner, desc, toStringReturn(insertReceiver(WRITER_DESC, desc)),
						isInterface);
		} else if (desc.contains("Ljava/lang/Object") && (name.equals("print") || name.equals("println"))) {
			// Uses the same instruction chain, but the return becomes Object: print(Object)V gives
			// (Ljava/io/Writer;Ljava/lang/Object;)Ljava/lang/Object;.
			return matchWithAction(Callbacks.of(opcodesRunnable(visitor, DUP2)).andThen(opcodesRunnable(visitor, SWAP, POP))
					.andThen(invokeRunnable(context, opcode, owner, name, desc, isInterface)), context,
					JSP_WRITER_NAME, name, owner, desc, toObjectReturn(insertReceiver(WRITER_DESC, desc)),
					isInterface);
		// write(String)
		} else if (name.equals("write") && desc.equals("(Ljava/lang/String;)V")) {
			if (!context.analyzed)
				return matchWithAction(Callbacks.of(opcodesRunnable(visitor, DUP2)).andThen(opcodesRunnable(visitor, SWAP, POP))
						.andThen(invokeRunnable(context, opcode, owner, name, desc, isInterface)), context,
						JSP_WRITER_NAME, name, owner, desc, toStringReturn(insertReceiver(WRITER_DESC, desc)),
						isInterface);
		} else if (name.equals("write") && desc.equals("(Ljava/lang/String;II)V")) {
			// Uses DUP2_X1, then DUP_X2 and POP. The descriptor keeps no receiver; only the return
			// changes, to (Ljava/lang/String;II)Ljava/lang/String;.
			if (!context.analyzed)
				return matchWithAction(Callbacks.of(opcodesRunnable(visitor, DUP2_X1)).andThen(opcodesRunnable(visitor, DUP_X2, POP))
								.andThen(invokeRunnable(context, opcode, owner, name, desc, isInterface)), context,
						JSP_WRITER_NAME, name, owner, desc, toStringReturn(desc), isInterface);
		}
		return false;
	}
	
    /**
     * Only the void return marker is replaced; a descriptor without )V comes back unchanged.
     */
    private static String toStringReturn(String desc) {
        return desc.replace(")V", ")Ljava/lang/String;");
    }

    private static String toObjectReturn(String desc) {
        return desc.replace(")V", ")Ljava/lang/Object;");
    }
			
}

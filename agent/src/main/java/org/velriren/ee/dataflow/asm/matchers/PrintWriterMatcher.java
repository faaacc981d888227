package org.velriren.ee.dataflow.asm.matchers;

import java.io.PrintWriter;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.sink.io.PrintWriterAspect;

/**
 * Matches the PrintWriter(Writer) constructor and the String write and CharSequence append
 * methods, calling PrintWriterAspect with the writer inserted as first argument.
 */
public class PrintWriterMatcher extends MethodMatcher {

    private static final String PRINT_WRITER_NAME = internalName(PrintWriterAspect.class);
    private static final String OWNER = "java/io/PrintWriter";
    private static final char[] PRINT_WRITER_DESC = classDescriptor(PrintWriter.class);

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        if (name.equals(INIT_NAME)) {
            // new PrintWriter(out): DUP_X2 copies out under the two writer references, so init
            // receives (out, writer) once the constructor has run.
            if (desc.equals("(Ljava/io/Writer;)V") && followsNewInstance(context.pendingOperands, OWNER)) {
                return matchInvokeWith(context, opcode, owner, name, desc, isInterface, PRINT_WRITER_NAME, "init",
                        "(Ljava/io/Writer;Ljava/io/PrintWriter;)Ljava/io/PrintWriter;", Opcodes.DUP_X2);
            }
            return false;
        }
        if (isWriteMethod(name, desc)) {
            return matchDescriptor(context, PRINT_WRITER_NAME, name, owner, PRINT_WRITER_DESC, desc, isInterface);
        }
        return false;
    }

    /**
     * write(String), write(String, int, int), append(CharSequence) and
     * append(CharSequence, int, int): the calls PrintWriterAspect has a method for.
     */
    public static boolean isWriteMethod(String name, String desc) {
        if (name.equals("write")) {
            return desc.equals("(Ljava/lang/String;)V") || desc.equals("(Ljava/lang/String;II)V");
        }
        if (name.equals("append")) {
            return desc.equals("(Ljava/lang/CharSequence;)Ljava/io/PrintWriter;")
                    || desc.equals("(Ljava/lang/CharSequence;II)Ljava/io/PrintWriter;");
        }
        return false;
    }
}

/*
 * Wraps Writer.write calls so the text goes through WriterHelper.processOutput before reaching the
 * writer. A per-thread idle flag makes sure only the outermost write on a thread is processed.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

import java.io.IOException;
import java.io.Writer;

import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;
import org.velriren.ee.dataflow.util.Status;
import org.velriren.ee.dataflow.util.ThreadLocalSemaphore;

/**
 * Object Oriented Aspect for writers
 */
public class WriterAspect extends DataFlowTools {

    /**
     * Supplies the per-thread Status whose idle flag gates processing.
     */
    private static final ThreadLocalSemaphore idleSemaphore = new ThreadLocalSemaphore();

    /**
     * Wraps {@link Writer#write(String)} to check the written string with
     * {@link WriterHelper#requiresXssEscaping(Writer, Object)}. The thread-local idle flag makes the nested
     * write of the processed string go straight to the writer.
     */
    public static void write(final Writer arg1, final String arg2) throws IOException {
        Status status = (Status) idleSemaphore.get();
        if (status.idle) {
            String escaped = WriterHelper.processOutput(arg1, arg2, true);
            // Reference comparison works because this literal and WriterHelper.NO_PROCESS are the
            // same interned string. The sentinel means nothing was reported, so arg2 is written
            // without lowering the flag.
            if (escaped != "No_PrOcEsS") {
                try {
                    // The flag is restored in finally, so an IOException from the writer does not
                    // leave processing off for the thread.
                    status.idle = false;
                    arg1.write(escaped);
                } finally {
                    status.idle = true;
                }
            } else {
                arg1.write(arg2);
            }
        } else {
            arg1.write(arg2);
        }
    }

    public static void write(final Writer arg1, final String arg2, int arg3, int arg4) throws IOException {
        Status status = (Status) idleSemaphore.get();
        if (status.idle) {
            // false marks a partial write: on remediation, processOutput keeps the original string
            // so arg3 and arg4 still index into it.
            String escaped = WriterHelper.processOutput(arg1, arg2, false);
            if (escaped != "No_PrOcEsS") {
                try {
                    status.idle = false;
                    arg1.write(escaped, arg3, arg4);
                } finally {
                    status.idle = true;
                }
            } else {
                arg1.write(arg2, arg3, arg4);
            }
        } else {
            arg1.write(arg2, arg3, arg4);
        }
    }

    static class Helper {
    }
}

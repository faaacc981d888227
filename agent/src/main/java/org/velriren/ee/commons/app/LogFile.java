/*
 * Writes agent traces to one file with a size cap. startup opens the stream, write appends bytes
 * under a shared lock and reopens the file once the bytes written exceed maxSize, and a shutdown
 * hook closes the stream. A reopen truncates the file, unless log appending is enabled in the
 * configuration. In that case it keeps appending, first cutting an oversized file down to the last
 * half of maxSize through a temporary file. fileToString reads back up to maxSize bytes from the
 * end. file must be called before startup.
 */
package org.velriren.ee.commons.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Log file handler.
 */
public class LogFile {

    // Lock guarding stream writes and log truncation
    Object lock = new Object();

    /**
     * Null before startup, after shutdown or after a failed reopen; write does nothing while it is
     * null.
     */
    FileOutputStream stream;

    private File traceFile;

    /**
     * Byte limit for both reopening and the amount fileToString reads back.
     */
    private final long maxSize;

    /**
     * Bytes counted since the stream was opened, starting from the existing file length when
     * appending.
     */
    private long currentSize;

    /**
     * Constructor.
     * @param maxSize long
     */
    public LogFile(long maxSize) {
        this.maxSize = maxSize;
        // The hook takes the same lock, so it cannot close the stream in the middle of a write or
        // a reopen.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    closeStream();
                }
            }
        });
    }

    /**
     * Set the log file.
     * @param file File
     */
    public void file(File file) {
        traceFile = file;
    }

    /**
     * Startup service.
     */
    public void startup() throws FileNotFoundException {
        System.out.println("Agent traces in:" + traceFile.getAbsolutePath());
        synchronized (lock) {
            openStream();
        }
    }

    /**
     * Write to file, reopening it when the max size is exceeded.
     * @param b byte[]
     */
    public void write(final byte[] b) throws IOException {
        synchronized (lock) {
            if (stream != null) {
                stream.write(b);
                currentSize += b.length;
                // Only bytes written through this object are counted. Once the total passes
                // maxSize, the file is reopened, which truncates or rotates it depending on the
                // append setting.
                if (currentSize > maxSize) {
                    openStream();
                }
            }
        }
    }

    long getFileLength() {
        // 0 before a file is set; File.length also gives 0 for a file that does not exist.
        return traceFile != null ? traceFile.length() : 0;
    }

    private void closeStream() {
        IOUtils.closeQuietly(stream);
        stream = null;
    }

    void openStream() throws FileNotFoundException {
        // Callers in this class hold lock here, and closing first means only one stream is open at
        // a time.
        closeStream();
        final boolean append = ConfigProperty.LOG_APPEND.isEnabled();
        // Example with maxSize 100 MiB: rotate cuts an existing 120 MiB file to its last 50 MiB,
        // currentSize becomes 50 MiB and the new stream appends to it.
        if (append) {
            currentSize = getFileLength();
            if (currentSize > maxSize) {
                rotate();
            }
            currentSize = getFileLength();
        }

        // Appending is used only when it is enabled and the file is below maxSize. Otherwise
        // opening without append truncates the file and counting restarts at 0.
        final boolean appendFile = append && currentSize < maxSize;
        currentSize = appendFile ? getFileLength() : 0;
        stream = new FileOutputStream(traceFile, appendFile);
    }

    /**
     * Read file as a String.
     * @return String
     */
    public String fileToString() {
        synchronized (lock) {
            try {
                if (stream != null) {
                    // Flushing first makes bytes already written visible to the separate read of
                    // the file.
                    stream.flush();
                    return readTail(maxSize);
                }
            } catch (OutOfMemoryError ooe) {
                // retry with smaller file
                try {
                    // A smaller 4 MiB tail is tried when the full tail does not fit in memory.
                    return readTail(4194304);
                } catch (IOException ex) {
                    // ignore
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // Also returned when no stream is open or reading fails.
        return "NO DATA";
    }

    private String readTail(long maxSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyTail(out, maxSize);
        return new String(out.toByteArray(), "UTF-8");
    }

    private void copyTail(OutputStream out, long maxSize) throws IOException {
        final RandomAccessFile raf = new RandomAccessFile(traceFile, "r");
        try {
            if (raf.length() != 0) {
                // Starts maxSize bytes before the end, or at offset 0 for shorter files; a 10-byte
                // file with maxSize 4 is read from offset 6.
                raf.seek(Math.max(0, raf.length() - maxSize));
                final byte[] tempin = new byte[4096];
                int len = 0;
                while ((len = raf.read(tempin)) != -1) {
                    out.write(tempin, 0, len);
                }
            }
        } finally {
            try {
                raf.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Truncate file when max size is reached.
     */
    void rotate() {

        // Acts only when currentSize already exceeds maxSize; openStream sets it to the file
        // length just before the call.
        if (currentSize > maxSize) {

            final File tmp = new File(traceFile.getAbsolutePath() + ".tmp");
            try {
                final FileOutputStream fos = new FileOutputStream(tmp);
                try {
                    // Keeps the last half of maxSize, so the file does not reach the cap again
                    // right after rotating.
                    copyTail(fos, maxSize / 2);
                } finally {
                    fos.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!renameOrCopy(tmp, traceFile)) {

                System.err.println("Trace file could not be renamed:" + traceFile.getAbsolutePath());
            }
        }
    }

    /**
     * Tries a rename, then a delete followed by a rename, then a byte copy over the target.
     * Returns false only when the copy fails, and the temporary file is deleted after a copy
     * attempt whether or not it worked.
     */
    private boolean renameOrCopy(File tmp, File thisFile) {
        // try renaming first
        if (tmp.renameTo(thisFile)) {
            return true;
        }

        // if renaming fails delete the previous file and try renaming again
        if (thisFile.delete()) {
            if (tmp.renameTo(thisFile)) {
                return true;
            }
        }

        // on last case try copying
        try {

            final FileInputStream in = new FileInputStream(tmp);
            final FileOutputStream out;
            try {
                out = new FileOutputStream(thisFile);
            } catch (IOException e) {
                IOUtils.closeQuietly(in);
                throw e;
            }
            try {
                IOUtils.copy(in, out);

            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        } catch (IOException e) {
            return false;
        } finally {
            // remove the temporary file
            tmp.delete();
        }

        return true;
    }

}

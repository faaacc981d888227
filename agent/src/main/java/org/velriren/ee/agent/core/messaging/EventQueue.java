package org.velriren.ee.agent.core.messaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.Codec;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.client.HttpClient;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Consumer;

/**
 * Disk-backed queue of threat messages. Each accepted message is written to its own file in the
 * "queue" directory of the config dir (named after its MessageId, so names sort in arrival order)
 * before it is queued in memory. The QueueListener started by start(..) takes the oldest message,
 * hands it to the consumer and acknowledges it, which deletes the file. A message that is not
 * acknowledged is taken again, so a failed send is retried until it succeeds. Files left by an
 * earlier run are queued again by start(..).
 */
public class EventQueue implements Consumer<String> {

    static final Logger log = LoggerFactory.getLogger("EventQueue");

    /** Pause after each delivered message, in milliseconds; 0 means none. */
    static volatile long pauseMillis = 0;

    private static final String QUEUE_DIR = "queue";

    private static final String SUFFIX = ".msg";

    private static final String TEMP_SUFFIX = ".tmp";

    private final File dir;

    private final LinkedBlockingQueue<MessageId> pending = new LinkedBlockingQueue<MessageId>();

    /** Taken by the listener and not acknowledged yet; only the listener thread touches it. */
    private MessageId current;

    private QueueListener listener;

    public EventQueue() {
        dir = ConfigProperty.fileOnConfigDir(QUEUE_DIR);
    }

    /**
     * Creates the queue directory, queues the messages left there by an earlier run (oldest first)
     * and starts the listener thread that delivers every message to the consumer.
     */
    public synchronized void start(Consumer<String> consumer) throws Exception {
        if (listener != null) {
            throw new IllegalStateException("EventQueue has already been started");
        }
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create queue directory " + dir.getAbsolutePath());
        }
        loadPending();

        listener = new QueueListener(this, consumer);
        Thread thread = new Thread(listener, "hdiv-event-queue");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stores the message on disk and queues it. If it cannot be written it is still queued, in
     * memory only, and a warning is logged.
     */
    @Override
    public void accept(String message) {
        if (message == null) {
            return;
        }
        MessageId messageId = new MessageId(message.getBytes(HttpClient.charset));
        try {
            write(messageId);
        } catch (IOException e) {
            log.warn("Message " + messageId.asLong() + " kept in memory only, it could not be stored: " + e);
        }
        pending.add(messageId);
    }

    /**
     * Blocks until a message is available. Until acknowledge() is called, every call returns the
     * same message.
     */
    MessageId take() throws InterruptedException {
        if (current == null) {
            current = pending.take();
        }
        return current;
    }

    /**
     * Marks the message returned by take() as delivered: it leaves the queue and its file is
     * deleted.
     */
    void acknowledge() {
        MessageId messageId = current;
        current = null;
        if (messageId != null && messageId.file != null && !messageId.file.delete() && messageId.file.exists()) {
            log.warn("Cannot delete delivered message file " + messageId.file.getAbsolutePath());
        }
    }

    private void write(MessageId messageId) throws IOException {
        String name = Codec.toDisplayString(messageId.id);
        File temp = new File(dir, name + TEMP_SUFFIX);
        File file = new File(dir, name + SUFFIX);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(messageId.payload);
        } finally {
            out.close();
        }
        // The rename makes the file appear complete or not at all.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot rename " + temp.getAbsolutePath() + " to " + file.getName());
        }
        messageId.setFile(file);
    }

    private void loadPending() {
        // Half-written files of an earlier run are dropped.
        File[] temps = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File d, String name) {
                return name.endsWith(TEMP_SUFFIX);
            }

        });
        if (temps != null) {
            for (File temp : temps) {
                temp.delete();
            }
        }

        File[] files = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File d, String name) {
                return name.endsWith(SUFFIX) && isHex(name.substring(0, name.length() - SUFFIX.length()));
            }

        });
        if (files == null || files.length == 0) {
            return;
        }
        // Messages accepted before start are already queued with their files.
        Set<File> queued = new HashSet<File>();
        for (MessageId messageId : pending) {
            if (messageId.file != null) {
                queued.add(messageId.file.getAbsoluteFile());
            }
        }
        // Names are fixed-length hex ids (start time, then counter), so name order is arrival order.
        Arrays.sort(files);
        int loaded = 0;
        for (File file : files) {
            if (queued.contains(file.getAbsoluteFile())) {
                continue;
            }
            try {
                String name = file.getName();
                MessageId messageId = new MessageId(fromHex(name.substring(0, name.length() - SUFFIX.length())), read(file));
                messageId.setFile(file);
                pending.add(messageId);
                loaded++;
            } catch (IOException e) {
                log.warn("Cannot read pending message " + file.getAbsolutePath() + ": " + e);
            }
        }
        if (loaded > 0) {
            log.info(loaded + " pending messages queued again from " + dir.getAbsolutePath());
        }
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }

    private static boolean isHex(String s) {
        if (s.length() == 0 || s.length() % 2 != 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] fromHex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return bytes;
    }
}

/*
 * Drains an EventQueue on its own thread: it takes a message, decodes the payload with
 * HttpClient.charset and passes the text to the consumer. It acknowledges the message only after
 * the consumer returns, so a failed send leaves it unacknowledged. Each failure waits retryDelay,
 * then doubles it up to a one-minute cap, and each success resets it. Calling stop clears the
 * volatile flag, and the loop exits when it next checks that flag.
 */
package org.velriren.ee.agent.core.messaging;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.client.HttpClient;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.WaitUtils;

/**
 * Runnable that sends the messages on the queue to the consumer
 */
class QueueListener implements Runnable {
    private final EventQueue queue;
    private final Consumer<String> consumer;
    static final Logger log = LoggerFactory.getLogger("MessageQueueSinkListener");
    volatile boolean running = true;
    int retryDelay = 5000;

    QueueListener(EventQueue queue, Consumer<String> consumer) {
        this.queue = queue;
        this.consumer = consumer;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        try {
            while (running) {
                try {
                    MessageId messageId = queue.take();
                    String s = new String(messageId.payload, HttpClient.charset);

                    if (log.isTraceEnabled()) {
                        log.trace("Sending message:" + s);
                    }
                    consumer.accept(s);
                    if (log.isTraceEnabled()) {
                        log.trace("Sent message:" + s);
                    }
                    // Skipped when accept throws, so the message is not acknowledged.
                    queue.acknowledge();

                    retryDelay = 5000; //reset delay

                    // Optional throttle between successful sends, read from a static shared by
                    // every listener.
                    if (EventQueue.pauseMillis != 0) WaitUtils.sleepQuietly(EventQueue.pauseMillis);
                } catch (Exception e) {
                    // After stop, failures are neither logged nor delayed, so shutdown isn't held
                    // up by backoff.
                    if (running) {
                        log.info("Error in MessageQueueSinkListener send:" + e);
                        // Consecutive failures wait 5, 10, 20 and 40 seconds, then 60 seconds each
                        // time.
                        WaitUtils.sleepQuietly(retryDelay);
                        // double the delay, capped at one minute
                        retryDelay = 2 * retryDelay > 60000 ? 60000 : 2 * retryDelay;
                    }
                }
            }
        } catch (Exception e) {
            // Only exceptions thrown outside the per-message handler reach here, and they end run.
            log.warn("Error in MessageQueueSinkListener", e);
        }
    }
}

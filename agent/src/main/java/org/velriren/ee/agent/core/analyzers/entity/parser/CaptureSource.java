package org.velriren.ee.agent.core.analyzers.entity.parser;

/**
 *
 * Source of captured data.
 *
 */
public interface CaptureSource {

    /*
     * Maximum number of characters or bytes captured from a stream (2KiB).
     */
    int LIMIT = 2 * 1024;

    /**
     * Content is capped at LIMIT units: bytes for streams, chars for readers.
     */
    String getCaptured();

}

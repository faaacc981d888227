package org.velriren.ee.commons.analyzers;

/**
 * Marks the status of something that detects: an analyzer or an input.
 */
public interface DetectorStatus {
}

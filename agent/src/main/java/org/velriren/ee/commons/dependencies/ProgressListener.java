package org.velriren.ee.commons.dependencies;

/**
 * Represent a class which is notified when the progress of a action change
 */
public interface ProgressListener {

    /**
     * Called when the progress of the task is changed
     *
     * @param message   message which describe the progress
     */
    void onProgress(String message);

    /**
     * Called when error
     *
     * @param message   message which describe the progress
     * @param e   exception
     */
    void onError(String message, Exception e);
}

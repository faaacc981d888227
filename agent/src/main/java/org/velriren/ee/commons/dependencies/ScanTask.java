package org.velriren.ee.commons.dependencies;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.velriren.ee.commons.threat.Artifact;

/**
 * Represent a task which can be executed in background by a manager.
 */
public interface ScanTask extends Runnable {

    /**
     * Set the maven artifacts source
     *
     * @param source source
     * @return the task
     */
    ScanTask withSource(ArtifactSource source);


    /**
     * Set the vulnerability store query for get the current library scanned with known vulnerability.
     *
     * @param query query to get the current library entries
     * @return the task
     */
    ScanTask withQuery(Callable<List<Object[]>> query);




    /**
     * Set dry run mode.
     *
     * @param dryRun dry run mode
     */
    void setDryRun(boolean dryRun);




    /**
     * Result of the scan operation
     */
    interface ResultCallback {

        /**
         * Called at the end of the scan operation
         *
         * @param result   result of the scan
         * @param listener listener to manage the progress
         */
        void onResult(Set<Artifact> result, ProgressListener listener);
    }

}

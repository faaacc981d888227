package org.velriren.ee.agent.core.analyzers.clamav;

import java.io.InputStream;

/**
 * This interface is the basic operations to be performed by a virus scanner.
 * 
 */
public interface VirusScanner {

    /**
     * Scan a stream of data and return true if no virus was detected in it
     * @param data The data to be scanned
     * @return True if the scan was successful (no virus is present in data)
     * @throws ClamAvException If there was an error scanning
     */
    boolean scan(InputStream data) throws ClamAvException;
    
    /**
     * 
     * @return the name 
     */
    String getName();

}

package org.velriren.ee.agent.core.analyzers.clamav;

/**
 * This class is a factory for creating instances of VirusScanner implementation
 * that can be used to scan for viruses.
 * 
 */
public class ClamAvScannerFactory {

    /**
     * These static settings are shared by all callers and are read at createScanner time, so
     * setters affect only scanners created afterwards.
     */
    private static int timeout = 60 * 1000;
    private static String host = "antivirus.example";
    private static int port = 3310;
    
    public static VirusScanner createScanner() {
        ClamAvClient client = new ClamAvClient();
        client.setHost( host );
        client.setPort( port );
        client.setTimeout( timeout );
        return client;
    }

	public static void setHost(String host) {
		ClamAvScannerFactory.host = host;
	}

	public static void setPort(int port) {
		ClamAvScannerFactory.port = port;
	}

	public static void setTimeout(int timeout) {
		ClamAvScannerFactory.timeout = timeout;
	}
}

/*
 * Scans files through a ClamAV client built by ClamAvScannerFactory, opening each file with a new
 * FileInputStream. isInfected inverts the scanner's result, which is true when no virus is found.
 * main takes the host and port from system properties, falling back to defaults, and sets a
 * one-minute timeout before it scans one file.
 */
package org.velriren.ee.agent.core.analyzers.clamav;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ClamAvFileScanner {

	
	public static boolean isInfected( File file ) throws FileNotFoundException, ClamAvException {
		System.out.println("Agent: Escaning file ( " + file.getAbsolutePath() + ") throw ClamAV antivirus.");
		
		VirusScanner s = ClamAvScannerFactory.createScanner();
		boolean r = s.scan( new FileInputStream( file ) );
		
		System.out.println("Agent: isSafeFile?" + r);
		
		return !r;
		
	}
	public static void main(String[] args) throws FileNotFoundException,
			ClamAvException {
		
		ClamAvScannerFactory.setHost(System.getProperty("hdiv.clamav.host", "antivirus.example"));
		ClamAvScannerFactory.setPort(Integer.getInteger("hdiv.clamav.port", 3310));
		ClamAvScannerFactory.setTimeout(60*1000);
		
		VirusScanner s = ClamAvScannerFactory.createScanner();

		
		boolean r = s.scan(new FileInputStream(args.length > 0 ? args[0] : "/Users/sample/Downloads/eicar.com.txt"));

		System.out.println(r);
	}
}

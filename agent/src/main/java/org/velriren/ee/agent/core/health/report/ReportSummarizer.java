/*
 * Command-line tool that reads output/reports.csv inside a download directory, taken from the
 * first argument or else Downloads/health under the user's home. For each .zip file in that
 * directory, it prints the count of matching rows and the sorted distinct pairs of their third and
 * eighth fields.
 */
package org.velriren.ee.agent.core.health.report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.TreeSet;

public class ReportSummarizer {

	/**
	 * From an output with a list of reports generated with
	 * {@link ReportGenerator} generates a summary of unique errors found.
	 */
	public static void main(String[] args) throws IOException {
		String userHome = System.getProperty("user.home");
		File downloadDir = new File(args.length > 0 ? args[0] : userHome + File.separator + "Downloads"
				+ File.separator + "health");
		File summaryDir = new File(downloadDir, "output");
		// mkdir creates the output directory, but reports.csv must already be in it, or
		// FileInputStream throws FileNotFoundException at the first zip.
		summaryDir.mkdir();
		File reportList[] = downloadDir.listFiles();
		if (reportList == null)
			throw new IOException("Cannot list directory: " + downloadDir);
		for (File report : reportList) {
			if (report.isFile() && report.getName().endsWith(".zip")) {
				// The CSV is reopened and read from the start for every zip, with rows picked by
				// the zip's file name in the first field.
				BufferedReader br = new BufferedReader(new InputStreamReader(
						new FileInputStream(new File(summaryDir, "reports.csv"))));
				try {
					int total = 0;
					Set<String> codes = new TreeSet<String>();
					String line;
					while ((line = br.readLine()) != null) {
						// Skips the header row, the rows of other zips and rows with these
						// descriptions.
						if (!line.startsWith(report.getName() + ";"))
							continue;
						if (line.contains("UncaughtException"))
							continue;
						if (line.contains("FILE;DATE;DESC"))
							continue;
						if (line.contains("ValidatorError"))
							continue;
						String cols[] = line.split(";");
						codes.add(cols[2] + ";" + cols[7]);
						total++;
					}
					// Zips with no counted rows print no header, and their empty set prints
					// nothing.
					if (total != 0) {
						System.out.println("Processed file:" + report.getName());
						System.out.println("Total:" + total + " Distinct:"
								+ codes.size());
					}
					for (String code : codes) {
						System.out.println(code);
					}
				} finally {
					br.close();
				}
			}
		}
	}

}

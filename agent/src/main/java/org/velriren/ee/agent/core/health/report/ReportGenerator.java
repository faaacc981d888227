package org.velriren.ee.agent.core.health.report;

import java.io.File;
import java.util.Map;

import org.velriren.ee.agent.core.health.ReportFileInfo;
import org.velriren.ee.agent.core.health.ReportingManager;

public class ReportGenerator {

	File inputDir;
	File outputDir;

	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	public void setInputDir(File inputDir) {
		this.inputDir = inputDir;
	}

	/**
	 * Uses the {@link ReportingManager} to generate a list of all files that
	 * are reports and then generates a csv with one more column (the name of
	 * the file that contains it).
	 */
	public File generate() {
		// inputDir's absolute path is handed to ReportingManager. Without it, the manager's
		// default constructor is used.
		ReportingManager manager = inputDir != null ? new ReportingManager(
				inputDir.getAbsolutePath()) : new ReportingManager();
		manager.setOutputDir(outputDir);
		ReportFileInfo list[] = manager.getReportFilesInfo();
		CsvWriter writer = new CsvWriter();
		writer.setOutputDir(outputDir);
		for (int i = 0; i < list.length; i++) {
			try {
				Map<String, String> map = list[i].getInfo();
				// Adds the FILE column. A report that fails is printed and skipped, so the rest
				// still reach the CSV.
				map.put("FILE", list[i].getFile().getName());
				writer.addRow(map);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return writer.write();
	}

	public static void main(String[] args) {
		ReportGenerator g = new ReportGenerator();
		g.setInputDir(new File(args.length > 0 ? args[0] : "src/test/resources/config.json"));
		// Relative paths resolve against the working directory.
		g.setOutputDir(new File(args.length > 1 ? args[1] : "health/output"));
		g.generate();
	}

}

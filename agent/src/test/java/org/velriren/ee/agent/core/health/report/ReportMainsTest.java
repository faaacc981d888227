package org.velriren.ee.agent.core.health.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.velriren.ee.agent.core.health.ReportingManager;

/**
 * A report of this JVM, listed by ReportGenerator's main into reports.csv and summarised by ReportSummarizer's main;
 * an empty folder gives no summary.
 */
public class ReportMainsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theGeneratorListsTheReportsAndTheSummarizerSummarisesThem() throws Exception {
		System.setProperty("hdiv.config.dir", tmp.newFolder("config").getPath());
		Map<String, String> params = new HashMap<String, String>();
		params.put("DESC", "diagnosisInfo");
		File report = new ReportingManager().dumpAndGetReport(3, params);
		File folder = tmp.newFolder("downloaded");
		File output = new File(folder, "output");
		output.mkdir();
		Files.copy(report.toPath(), new File(folder, "r1_exception3.zip").toPath());
		Files.copy(report.toPath(), new File(output, "r1_exception3.zip").toPath());
		Files.copy(report.toPath(), new File(folder, "r2_exception3.zip").toPath());
		Files.copy(report.toPath(), new File(output, "r2_exception3.zip").toPath());

		ReportGenerator.main(new String[] { "src/main/resources/config.json", output.getPath() });
		String csv = new String(Files.readAllBytes(new File(output, "reports.csv").toPath()), "UTF-8");
		assertTrue(csv, csv.startsWith("FILE;DATE;DESC;CODE;NAME;APP;FILE_SIZE;"));
		assertTrue(csv, csv.contains("\nr1_exception3.zip;"));
		assertTrue(csv, csv.contains(";diagnosisInfo;3;exception;HA;"));

		String summary = summary(folder.getPath());
		// each zip is summarised from its own rows
		assertTrue(summary, summary.contains("Processed file:r1_exception3.zip\nTotal:1 Distinct:1\ndiagnosisInfo;"));
		assertTrue(summary, summary.contains("Processed file:r2_exception3.zip\nTotal:1 Distinct:1\ndiagnosisInfo;"));
		assertEquals("", summary(tmp.newFolder("empty").getPath()));
	}

	private static String summary(String folder) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			ReportSummarizer.main(new String[] { folder });
		} finally {
			System.setOut(out);
		}
		return captured.toString("UTF-8").replace(System.getProperty("line.separator"), "\n");
	}
}

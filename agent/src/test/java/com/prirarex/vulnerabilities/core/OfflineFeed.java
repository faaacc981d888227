package com.prirarex.vulnerabilities.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test data: a tiny NVD feed in the JSON 1.1 format (this year's file holds one CVE, CVE-2013-7285 for xstream up to
 * 1.4.6 or the version given, and the modified file none), each with its .meta, under dir/nvd; and the settings that point dependency-check at it through
 * file:// URLs with the network analyzers off and its temp files under dir. Also a library jar as Maven builds it.
 */
public final class OfflineFeed {

	private static final String HEAD = "{\"CVE_data_type\":\"CVE\",\"CVE_data_format\":\"MITRE\",\"CVE_data_version\":\"4.0\",\"CVE_Items\":[";

	private static final String XSTREAM = "{\"cve\":{\"data_type\":\"CVE\",\"data_format\":\"MITRE\",\"data_version\":\"4.0\","
			+ "\"CVE_data_meta\":{\"ID\":\"CVE-2013-7285\"},\"problemtype\":{\"problemtype_data\":[{\"description\":[]}]},"
			+ "\"references\":{\"reference_data\":[]},\"description\":{\"description_data\":[{\"lang\":\"en\",\"value\":\"XStream up to 1.4.6\"}]}},"
			+ "\"configurations\":{\"CVE_data_version\":\"4.0\",\"nodes\":[{\"operator\":\"OR\",\"children\":[],\"cpe_match\":[{\"vulnerable\":true,"
			+ "\"cpe23Uri\":\"cpe:2.3:a:xstream_project:xstream:*:*:*:*:*:*:*:*\",\"versionEndIncluding\":\"1.4.6\",\"cpe_name\":[]}]}]},"
			+ "\"impact\":{\"baseMetricV2\":{\"cvssV2\":{\"version\":\"2.0\",\"vectorString\":\"AV:N/AC:L/Au:N/C:P/I:P/A:P\",\"accessVector\":\"NETWORK\","
			+ "\"accessComplexity\":\"LOW\",\"authentication\":\"NONE\",\"confidentialityImpact\":\"PARTIAL\",\"integrityImpact\":\"PARTIAL\","
			+ "\"availabilityImpact\":\"PARTIAL\",\"baseScore\":7.5},\"severity\":\"HIGH\",\"exploitabilityScore\":10.0,\"impactScore\":6.4}},"
			+ "\"publishedDate\":\"2014-05-15T14:55Z\",\"lastModifiedDate\":\"2014-05-15T14:55Z\"}";

	private OfflineFeed() {
	}

	/**
	 * Writes the feed and sets the settings; returns this year, the only year of the feed.
	 */
	public static int install(File dir) throws Exception {
		return install(dir, "1.4.6");
	}

	public static int install(File dir, String lastXstream) throws Exception {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		File nvd = new File(dir, "nvd");
		nvd.mkdirs();
		write(new File(nvd, "nvdcve-1.1-" + year), HEAD + XSTREAM.replace("1.4.6", lastXstream) + "]}");
		write(new File(nvd, "nvdcve-1.1-modified"), HEAD + "]}");
		String base = nvd.getAbsoluteFile().toURI().toString();
		System.setProperty("cve.url.base", base + "nvdcve-1.1-%d.json.gz");
		System.setProperty("cve.url.modified", base + "nvdcve-1.1-modified.json.gz");
		System.setProperty("hdiv.dependencies.cache.origin", String.valueOf(year));
		System.setProperty("cve.download.waittime", "0");
		System.setProperty("data.connection_string", "jdbc:h2:file:%s;AUTOCOMMIT=ON;CACHE_SIZE=65536;MAX_COMPACT_TIME=0");
		System.setProperty("temp.directory", new File(dir, "tmp").getAbsolutePath());
		new File(dir, "tmp").mkdirs();
		for (String off : new String[] { "analyzer.central", "analyzer.nexus", "analyzer.artifactory", "analyzer.ossindex",
				"analyzer.retirejs", "analyzer.node.audit", "analyzer.yarn.audit", "analyzer.pnpm.audit", "updater.versioncheck" }) {
			System.setProperty(off + ".enabled", "false");
		}
		return year;
	}

	private static void write(File name, String json) throws Exception {
		byte[] text = json.getBytes("UTF-8");
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		OutputStream gz = new GZIPOutputStream(zipped);
		gz.write(text);
		gz.close();
		FileOutputStream out = new FileOutputStream(name.getPath() + ".json.gz");
		out.write(zipped.toByteArray());
		out.close();
		StringBuilder sha = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text)) {
			sha.append(String.format("%02X", b));
		}
		out = new FileOutputStream(name.getPath() + ".meta");
		out.write(("lastModifiedDate:2014-05-15T14:55:00-05:00\r\nsize:" + text.length + "\r\nzipSize:" + zipped.size() + "\r\ngzSize:"
				+ zipped.size() + "\r\nsha256:" + sha + "\r\n").getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Writes dir/artifactId-version.jar holding a manifest, the Maven pom.xml and pom.properties and one class entry.
	 */
	public static File jar(File dir, String groupId, String artifactId, String version) throws Exception {
		dir.mkdirs();
		File jar = new File(dir, artifactId + "-" + version + ".jar");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
		String maven = "META-INF/maven/" + groupId + "/" + artifactId + "/";
		entry(zip, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nImplementation-Title: " + artifactId
				+ "\r\nImplementation-Version: " + version + "\r\n\r\n");
		entry(zip, maven + "pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>" + groupId + "</groupId><artifactId>"
				+ artifactId + "</artifactId><version>" + version + "</version><name>" + artifactId + "</name></project>");
		entry(zip, maven + "pom.properties", "groupId=" + groupId + "\nartifactId=" + artifactId + "\nversion=" + version + "\n");
		entry(zip, groupId.replace('.', '/') + "/Main.class", "");
		zip.close();
		return jar;
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}
}

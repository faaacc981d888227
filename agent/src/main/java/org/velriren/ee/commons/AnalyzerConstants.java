package org.velriren.ee.commons;

/**
 * Analyzers global constants
 */
public class AnalyzerConstants {

	/**
	 * Private constructor
	 */
	private AnalyzerConstants(){
		/* Do nothing */
	}
	
	/**
	 * Code sees only the string value, spelled as it stands, not the field name.
	 */
	public static final String LAST_ANALYZER_CONFIG_DATE_PARAM="LAST_ANALIZER_CONFIG_DATE_PARAM";
	/**
	 * Pattern for SimpleDateFormat: 17 digits from year to milliseconds, then a numeric zone
	 * offset such as +0100.
	 */
	public static final String DATE_FORMAT="yyyyMMddHHmmssSSSZ";
	
}

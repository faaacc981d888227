package org.velriren.ee.commons.agent.services.sensitive;

/**
 * One row of the sensitive data table in the configuration page.
 */
public class SensitivityInfoDTO {

	public final String column;

	public final String classifier;

	public final String type;

	public SensitivityInfoDTO(String column, String classifier, String type) {
		this.column = column;
		this.classifier = classifier;
		this.type = type;
	}
}

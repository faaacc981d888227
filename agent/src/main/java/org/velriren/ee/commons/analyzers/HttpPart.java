package org.velriren.ee.commons.analyzers;

/**
 * Small interface to write to the initial part of a multi-part write.
 */
public interface HttpPart {
	/**
	 * Receives the disposition text for the initial part.
	 */
	void write(String disposition);
}

/*
 * Unchecked exception with no message that carries one string, read back through getToReturn.
 */
package org.velriren.ee.commons.threat;

public class RemediationException extends RuntimeException{

	private final String toReturn;

	public RemediationException(String toReturn) {
		super();
		this.toReturn = toReturn;
	}

	public String getToReturn() {
		return toReturn;
	}

}

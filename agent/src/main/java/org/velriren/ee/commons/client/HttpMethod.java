package org.velriren.ee.commons.client;

public enum HttpMethod {

	GET, POST, PUT;

	public boolean supportsPayload() {
		return this != GET;
	}
}

package org.velriren.ee.commons.app.model;

/**
 * A request checker keyed by the client's IP address.
 */
@SuppressWarnings("rawtypes")
public interface IpChecker extends RequestChecker {
}

package org.velriren.ee.commons.agent.services;

/**
 * Stands between the application and the JVM's security manager, so the agent sees its checks.
 */
public interface SecurityManagerExt {

	SecurityManager getSecurityManager();

	void setSecurityManager(SecurityManager manager);
}

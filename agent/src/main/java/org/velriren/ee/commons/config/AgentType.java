package org.velriren.ee.commons.config;

public enum AgentType {

	EE_AGENT, DEV_AGENT, NO_AGENT
}

/*
 * Samples requests for analysis. A URI containing the configured analyzer path always runs. Other
 * URIs run for throughputPercent of every 100 calls, counted by a per-instance counter.
 */
package org.velriren.ee.commons.agent.strategy;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.config.ConfigProperty;

public class ProductionExecutionStrategy implements ExecutionStrategy {

	Logger log = LoggerFactory.getLogger(Analyzer.class);

	private int count;
	/**
	 * Read once when the instance is created; a new rate takes effect only through a new instance.
	 */
	private final int throughputPercent = ConfigProperty.THROUGHPUT_RATE.getIntValue();

	/**
	 * Built as base URL, "/", valid URL; shouldExecute looks for "/" plus this text anywhere in
	 * the URI.
	 */
	private final String analyzerPath =
			ConfigProperty.HDIV_ANALYZER_BASE_URL.getValue() + "/" + ConfigProperty.HDIV_ANALYZER_VALID_URL.getValue();

	public ProductionExecutionStrategy() {
		if (throughputPercent != 100) {
			log.info("Filter execution percent:" + throughputPercent);
		}
	}

	@Override
	public boolean shouldExecute(String uri) {
		// Analyze all HDIV requests
		if (uri.contains("/" + analyzerPath)) {
			return true;
		}

		// count++ % 100 cycles through 0..99. With throughputPercent 30, calls 0-29 of each block
		// run and 30-99 are skipped. After count overflows to negative the remainder turns
		// negative, and Math.abs folds it back into 0..99. A value of 100 or more runs every call;
		// 0 or less runs none.
		return Math.abs(count++ % 100) < throughputPercent;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProductionFilterExecutionStrategy [number=");
		builder.append(count);
		builder.append(", throughputPercent=");
		builder.append(throughputPercent);
		builder.append("]");
		return builder.toString();
	}
}

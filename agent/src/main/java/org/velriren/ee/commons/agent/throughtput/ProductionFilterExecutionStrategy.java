package org.velriren.ee.commons.agent.throughtput;

import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.config.ConfigProperty;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

public class ProductionFilterExecutionStrategy implements FilterExecutionStrategy {

	Logger logger = LoggerFactory.getLogger(Analyzer.class);
	private int number;
	private final int throughputPercent;
	private final String baseUrl;

	public ProductionFilterExecutionStrategy() {
		this.throughputPercent = ConfigProperty.THROUGHPUT_RATE.getIntValue();
		this.baseUrl = ConfigProperty.HDIV_ANALYZER_BASE_URL.getValue() + "/" + ConfigProperty.HDIV_ANALYZER_VALID_URL.getValue();
		if (throughputPercent != 100) {
			logger.info("Filter execution percent:"+throughputPercent);
		}
	}

	@Override
	public boolean shouldExecute(String requestURL) {
		// Requests to the analyzer's own endpoint always pass, outside the sampling.
		if (requestURL.contains("/" + baseUrl)) {
			return true;
		} else {
			// Samples the other requests: with throughputPercent 30, counts 0-29 of every 100
			// pass. Math.abs keeps the check valid once number overflows to negative, e.g. -130 %
			// 100 = -30 gives 30.
			return Math.abs(number++ % 100) < throughputPercent;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProductionFilterExecutionStrategy [number=");
		builder.append(number);
		builder.append(", throughputPercent=");
		builder.append(throughputPercent);
		builder.append("]");
		return builder.toString();
	}
}

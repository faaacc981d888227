package org.velriren.ee.agent.core.analyzers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.dataflow.api.ConstructorCallback;

/**
 * Logs, with its stack trace, each Throwable created whose class is one of the configured names
 * (the values of log.throwables). The value "true" or "*" logs every Throwable.
 */
public class ThrowableLogger implements ConstructorCallback<Throwable> {

	static final Logger LOG = LoggerFactory.getLogger("ThrowableLogger");

	private final Set<String> classNames;
	private final boolean all;

	public ThrowableLogger(String[] classNames) {
		this.classNames = new HashSet<String>();
		if (classNames != null) {
			for (String name : classNames) {
				this.classNames.add(name.trim());
			}
		}
		all = this.classNames.contains("true") || this.classNames.contains("*");
	}

	@Override
	public void sample(Throwable t) {
		String name = t.getClass().getName();
		if (all || classNames.contains(name)) {
			LOG.info("Throwable created: " + name + ": " + t.getMessage() + " at "
					+ Arrays.toString(t.getStackTrace()));
		}
	}
}

/*
 * Handles weak random generators passed to replaceRandom, either directly or through apply, by
 * their exact runtime class name. A plain java.util.Random is handed to runSafely with a report
 * task and a replacer that yields one shared SecureRandom. A ThreadLocalRandom gets a replacer
 * that yields a separate SecureRandom for each thread. Reports run on the context loader, and
 * alertSupplier builds their stack frame.
 */
package org.velriren.ee.agent.core.analyzers.weak;

import java.security.SecureRandom;
import java.util.Random;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.SpringFormAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.StackFrame;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy.ElementSelector;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Supplier;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class WeakRandomAnalyzer extends SpringFormAnalyzer implements Function {
	private static final String RANDOM_CLASS_NAME = "java.util.Random";
	private static final String THREAD_LOCAL_RANDOM_CLASS_NAME = "java.util.concurrent.ThreadLocalRandom";
	private static final WeakRandomAnalyzer INSTANCE = new WeakRandomAnalyzer();
	Supplier<StackFrame> alertSupplier;
	/**
	 * Frame selector built from these package prefixes; alertSupplier passes it to createAspect.
	 */
	ElementSelector packageFilter = StackTraceStrategy.create("java.util", "java.lang", "jdk.", "org.velriren.");

	static final ThreadLocal<SecureRandom> threadLocalSecureRandom = new ThreadLocal<>();
	static final SecureRandom secureRandom = new SecureRandom();

	private final Function<Random, Random> plainRandomReplacer = new Function<Random, Random>() {
		@Override
		public Random apply(final Random random) {
			// The argument is ignored; every plain Random maps to the same static instance.
			return secureRandom;
		}
	};
	private final Function<Random, Random> threadLocalRandomReplacer = new Function<Random, Random>() {
		@Override
		public Random apply(final Random random) {
			// Created lazily on first use in each thread and then reused, so each thread keeps its
			// own instance.
			SecureRandom local = threadLocalSecureRandom.get();
			if (local == null) {
				local = new SecureRandom();
				threadLocalSecureRandom.set(local);
			}
			return local;
		}
	};

	public WeakRandomAnalyzer() {
		super(VulnerabilityType.WEAK_RANDOMNESS);
		this.alertSupplier = new Supplier() {
			public StackFrame createAlert() {
				StackFrame sf = WeakRandomAnalyzer.this.createAspect(WeakRandomAnalyzer.this.packageFilter);
				if (DataFlowAnalyzer.isNotExcluded(sf.getClassName())) {
					return sf;
				}
				// excluded callers raise no alert
				return null;
			}

			@Override
			public Object get() {
				return createAlert();
			}
		};
	}

	public static WeakRandomAnalyzer getInstance() {
		return INSTANCE;
	}

	@Override
	public ProtectionType canBlock() {
		return ProtectionType.PATCH;
	}

	public Random replaceRandom(final Random random) {
		// Names must match exactly, so a SecureRandom, whose class is java.security.SecureRandom,
		// or any other Random subclass falls through unchanged.
		String className = random.getClass().getName();
		if (className.equals(RANDOM_CLASS_NAME)) {
			return runSafely(new Runnable() {
				@Override
				public void run() {
					reportWeakRandom();
				}
			}, random, plainRandomReplacer);
		} else if (className.equals(THREAD_LOCAL_RANDOM_CLASS_NAME)) {
			return runSafely(new Runnable() {
				@Override
				public void run() {
					reportWeakRandom();
				}
			}, random, threadLocalRandomReplacer);
		}
		// other Random classes are returned unchanged
		return random;
	}

	public void reportWeakRandom() {
		runOnContextLoader(new Runnable() {
			@Override
			public void run() {
				reporter.report("", alertSupplier);
			}
		});
	}

	@Override
	public Object apply(final Object input) {
		// A non-Random input throws ClassCastException here, and a null one fails inside
		// replaceRandom on getClass.
		return replaceRandom((Random) input);
	}
}

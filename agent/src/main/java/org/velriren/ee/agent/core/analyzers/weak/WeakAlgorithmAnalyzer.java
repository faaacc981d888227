package org.velriren.ee.agent.core.analyzers.weak;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.dataflow.StackFrame;
import org.velriren.ee.agent.core.analyzers.instrument2.ConstructorInstrumenter;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy.ElementFilter;
import org.velriren.ee.commons.function.Supplier;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Reports instances of watched classes whose sample matches the state. The report is attributed to
 * the first caller frame outside those classes and the sink aspects.
 */
public abstract class WeakAlgorithmAnalyzer<T> extends AbstractTypedAnalyzer<T> {
	Class<?>[] watchedClasses;
	Supplier<StackFrame> alertSupplier;

	/**
	 * @param vulnerabilityType
	 *            the type of the detected vulnerability
	 * @param watchedClass
	 *            the class to watch (KeyGenerator, Cipher etc.)
	 */
	protected WeakAlgorithmAnalyzer(final VulnerabilityType vulnerabilityType, final Class<T> watchedClass) {
		this(vulnerabilityType, new Class[] {watchedClass});
	}

	/**
	 * @param vulnerabilityType
	 *            the type of the detected vulnerability
	 * @param watchedClasses
	 *            the classes to watch (KeyGenerator, Cipher etc.)
	 */
	protected WeakAlgorithmAnalyzer(final VulnerabilityType vulnerabilityType, final Class<?>[] watchedClasses) {
		super(vulnerabilityType);
		this.watchedClasses = watchedClasses;
		// The supplier builds a fresh FrameFilter on every call, because each filter keeps state
		// for a single stack walk.
		alertSupplier = new Supplier() {
			public StackFrame createAlert() {
				return createAspect(new FrameFilter());
			}

			@Override
			public Object get() {
				return createAlert();
			}
		};
	}

	@Override
	public void start(final Instrumentation instrumentation) {
		super.start(instrumentation);
		// Instrumentation runs only after the inherited start has completed.
		instrumentWatchedClasses();
	}

	protected void instrumentWatchedClasses() {
		Class<?> c = null;
		try {
			// c tracks the class being instrumented so the log names the one that failed. The
			// first failure ends the loop, and later classes stay uninstrumented.
			for (Class<?> klass : watchedClasses) {
				c = klass;
				ConstructorInstrumenter.instrument(klass, this);
			}
		} catch (final UnmodifiableClassException e) {
			log.error(getId() + " is disabled, " + c + " could not be instrumented", e);
		}
	}

	@Override
	public void sample(final T value) {
		if (isCandidate(value)) {
			// The report is deferred through runOnContextLoader instead of being made inside
			// the sampled call.
			runOnContextLoader(new Runnable() {
				@Override
				public void run() {
					reportVulnerability(value, alertSupplier);
				}
			});
		}

	}

	abstract boolean isCandidate(final T sample);

	abstract void reportVulnerability(final T sample, final Supplier<StackFrame> alertSupplier);

	// let's not report when the vulnerable class is in a standard java package
	protected boolean isReportableClass(final String className) {
		// The prefix "java" has no dot, so it also covers javax packages.
		return !(className.startsWith("java") || className.startsWith("sun.") || className.startsWith("com.sun.") || className
				.startsWith("jdk."));
	}

	/**
	 * Stateful filter for one stack walk. It accepts only the first frame after a run of
	 * watched-class or sink-aspect frames, and only outside JDK packages.
	 */
	class FrameFilter extends ElementFilter {
		// state
		boolean inSinkFrame = false;

		public FrameFilter() {
			super(new String[0]);
		}

		@Override
		public boolean accepts(final StackTraceElement option) {
			// updateSinkState must see every frame the base filter accepts, so it runs before
			// isReportableClass.
			return super.accepts(option) && updateSinkState(option) && isReportableClass(option.getClassName());
		}

		@Override
		public StackTraceElement selectElement(final List<StackTraceElement> options) {
			return null;
		}

		private boolean updateSinkState(final StackTraceElement option) {
			if (inSinkFrame) {
				// still inside the watched classes or the sink aspects
				if (matchesWatchedClass(option) || option.getClassName().startsWith("org.velriren.ee.dataflow.asm.aspects.sink.")) {
					return false;
				} else {
					// the first frame after them is the caller we are looking for
					inSinkFrame = false;
					return true;
				}
			} else {
				if (matchesWatchedClass(option)) {
					// we are at the frame of one of the watched classes
					inSinkFrame = true;
				} else if (option.getClassName().startsWith("org.velriren.ee.dataflow.asm.aspects.sink.")) {
					// we are at the frame of a sink aspect
					inSinkFrame = true;
				}
				return false;
			}
		}

		private boolean matchesWatchedClass(final StackTraceElement option) {
			for (Class<?> klass : watchedClasses) {
				// This is a prefix match, so it also covers nested classes and any name that
				// extends the prefix, such as javax.crypto.CipherSpi for Cipher.
				if (option.getClassName().startsWith(klass.getName())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean test(final StackTraceElement option) {
			return accepts(option);
		}
	}
}

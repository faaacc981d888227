/*
 * Base for analyzers fed by logger calls. It asks to instrument java.util.logging.Logger and hands
 * class instrumentation to the shared LogInstrumenter, which registers the analyzer as a listener.
 * It also holds one stack-frame supplier that subclasses pass when reporting. Subclasses supply
 * apply, which receives each logger call's arguments as a list.
 */
package org.velriren.ee.agent.core.analyzers.logging;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.ResultFunction;
import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.StackFrame;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.function.Supplier;
import org.velriren.ee.commons.threat.VulnerabilityType;

abstract public class AbstractLogAnalyzer extends DataFlowAnalyzer implements ResultFunction<List<Object>> {

	private final Supplier<StackFrame> contextSupplier;

	/**
	 * Don't intercept any of its own stack
	 */
	private final StackTraceStrategy.ElementSelector excludedPrefixes = StackTraceStrategy
		.create("java.", "jdk.", LibraryPackages.APACHE.packageName(), "sun.", "org.jboss.logging",
				LibraryPackages.SLF4J.packageName(), LibraryPackages.HDIV.getDotted());

	public AbstractLogAnalyzer(VulnerabilityType type) {
		super(type);
		// The field initializer for excludedPrefixes has already run by this point, so the
		// supplier is built with the prefixes in place. It is created once per analyzer, with the
		// argument 200.
		this.contextSupplier = createAspectSupplier(200, excludedPrefixes);
	}


	@Override
	public List<Class<?>> getInstrumentedClasses() {
		return Arrays.<Class<?>>asList(Logger.class);
	}

	@Override
	public ClassVisitor createVisitor(ClassVisitor cv, InstrumentationHelper helper) {
		// The parent's visitor is built first and LogInstrumenter wraps it, or returns it
		// unchanged when the class is not a logging class.
		return LogInstrumenter.getInstance()
			.instrument(this, super.createVisitor(cv, helper), helper);
	}

	Supplier<StackFrame> getContextSupplier() {
		return contextSupplier;
	}

	@Override
	public Object value() {
		return super.getId();
	}
}

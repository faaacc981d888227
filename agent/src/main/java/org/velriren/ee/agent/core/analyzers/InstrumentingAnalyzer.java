package org.velriren.ee.agent.core.analyzers;

import java.lang.instrument.Instrumentation;
import java.util.List;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.commons.analyzers.Analyzer;

/**
 * Analyzers with bytecode instrumentation needs
 */
public interface InstrumentingAnalyzer extends Analyzer
{
	/**
	 * list of classes needs to be instrumented
	 */
	public List<Class<?>> getInstrumentedClasses();
	/**
	 * called at startup
	 */
	public void setup(Instrumentation inst);
	/**
	 * called at startup
	 */
	public void start(Instrumentation inst);
	/**
	 * called to build a visitor chain
	 */
	public ClassVisitor createVisitor(ClassVisitor last, InstrumentationHelper instrumenter);

}

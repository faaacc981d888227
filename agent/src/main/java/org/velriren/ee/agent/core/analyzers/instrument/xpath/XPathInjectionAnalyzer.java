package org.velriren.ee.agent.core.analyzers.instrument.xpath;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.xml.sax.InputSource;

/**
 * Intercepts {@link XPath#compile(String)},
 * and the several overloads of
 * {@link XPath#evaluate(String, Object)},
 * {@link XPath#evaluate(String, InputSource)},
 * {@link XPath#evaluate(String, InputSource, QName)} and {@link XPath#evaluate(String, Object, QName)},
 * to check for potential XPath Injection user input strings used as XPath expression.
 *
 */
public class XPathInjectionAnalyzer extends DataFlowAnalyzer {

	/**
	 * Single shared instance used by the static recordArguments methods.
	 */
	private static final XPathInjectionAnalyzer INSTANCE = new XPathInjectionAnalyzer();

	public static final String XPATH_CLASS_NAME = "javax/xml/xpath/XPath";

	private XPathInjectionAnalyzer(){
		super(VulnerabilityType.XPATH_INJECTION);
	}

	@Override
	public List<Class<?>> getInstrumentedClasses() {
		return Arrays.asList(
				XPath.class,
				/* SUN XPathImpl */
				loadClassOrNull("com.sun.org.apache.xpath.internal.jaxp.XPathImpl")
				);
	}

	@Override
	public void start(Instrumentation instrumentation){
		super.start(instrumentation);
		initOnce(instrumentation);
	}

	public static XPathInjectionAnalyzer getInstance(){
		return INSTANCE;
	}

	@Override
	public ClassVisitor createVisitor(ClassVisitor next, InstrumentationHelper ih) {
		ClassVisitor mv = super.createVisitor(next, ih);
		// Only classes implementing XPath (internal name form) get the XPath visitor, layered over
		// the base visitor.
		if ( ih.containsInterface(XPATH_CLASS_NAME)) {
			mv = new XPathClassVisitor(mv);
		}
		return mv;
	}

	public static void recordArguments(String str){
		INSTANCE.checkStringArguments(Arrays.asList(str));
	}

	/**
	 * Only the expression is checked here. An InputSource is not a String and would be filtered
	 * out in checkStringArguments anyway.
	 */
	public static void recordArguments(String expression, InputSource argument) {
		INSTANCE.checkStringArguments(Arrays.asList(expression));
	}

	public static void recordArguments(String expression, InputSource argument, QName q) {
		INSTANCE.checkStringArguments(Arrays.asList(expression));
	}

	/**
	 * The Object argument is checked only when it is itself a String.
	 */
	public static void recordArguments(String expression, Object argument, QName q) {
		INSTANCE.checkStringArguments(Arrays.asList(expression, argument));
	}

	public static void recordArguments(String expression, Object argument) {
		INSTANCE.checkStringArguments(Arrays.asList(expression, argument));
	}
	
	private void checkStringArguments(List<?> args) {

		TaintedObjects to = getTaintedObjects();

		// Without tainted-object tracking, nothing is checked.
		if (to != null) {
			List<String> strings = new ArrayList<>();
			// A null list gives an empty list, and checkTaintedValues is still called with it.
			// Null and non-String elements are skipped.
			for (int i = 0; args != null && i < args.size(); i++) {
				if (args.get(i) instanceof String) {
					strings.add((String) args.get(i));
				}
			}
			checkTaintedValues(to, strings);
		}
	}
	
}

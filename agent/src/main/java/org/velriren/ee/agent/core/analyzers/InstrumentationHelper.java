/*
 * Mutable description of one class being considered for instrumentation: its dotted and internal
 * names, loader, ancestors, superclass, interfaces, access flags and owning application, together
 * with the Instrumentation fixed at construction. Callers fill it through the setters and then
 * query it through containsInterface and isExcluded. Exclusion is decided once by DataFlowAnalyzer
 * and cached.
 */
package org.velriren.ee.agent.core.analyzers;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Modifier;
import java.security.CodeSource;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.app.Application;

public class InstrumentationHelper {

	/**
	 * Exposed only as a presence check through hasApplication, plus toString.
	 */
	private Application application;
	private String className;
	private String internalClassName;
	private CodeSource codeSource;
	private ClassLoader loader;
	private Set<String> ancestors;
	private String superClassName;
	private List<String> interfaces;
	private int flags;
	private final Instrumentation instrumentation;
	/**
	 * A Boolean so that null can mean "not yet computed"; changing className afterwards does not
	 * reset the cached answer.
	 */
	private Boolean excluded;
	
	public InstrumentationHelper(Instrumentation instrumentation) {
		super();

		this.instrumentation = instrumentation;
	}

	public Instrumentation getInstrumentation() {
		return instrumentation;
	}

	public String getClassName() {
		return className;
	}
	
	public void setClassName(String className) {
		this.className = className;
	}
	
	public ClassLoader getLoader() {
		return loader;
	}

	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}

	public Set<String> getAncestors() {
		return ancestors;
	}
	public void setAncestors(Set<String> ancestors) {
		this.ancestors = ancestors;
	}

	public String getSuperClassName() {
		return superClassName;
	}

	public void setSuperClassName(String superClassName) {
		this.superClassName = superClassName;
	}

	public List<String> getInterfaces() {
		return interfaces;
	}

	/**
	 * Accepts dotted or internal names, so "java.io.Serializable" is looked up as
	 * "java/io/Serializable"; interfaces must therefore hold internal names. A name under the
	 * library prefix is reported on stderr but still looked up, and a null interfaces list makes
	 * contains throw NullPointerException.
	 */
	public boolean containsInterface(String interfaze) {
		if (interfaze.indexOf('.') != -1) {
			 interfaze = interfaze.replace(".", "/");
		}
		if (interfaze.startsWith(LibraryPackages.LIB.getInternalPrefix())) {
			System.err.println("Error instrumenting interface:" + interfaze); //NOSONAR
		}
		return interfaces.contains(interfaze);
	}
	
	public void setInterfaces(List<String> interfaces) {
		this.interfaces = interfaces;
	}

	public void setInternalClassName(String internalClassName) {
		this.internalClassName = internalClassName;
	}
	public String getInternalClassName() {
		return internalClassName;
	}
	
	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean hasApplication() {
		return application != null;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * Works on raw access flags: for example, public plus abstract gives false, while public plus
	 * static gives true.
	 */
	public static boolean isConcrete(int access) {
		return !(Modifier.isAbstract(access) || Modifier.isNative(access)); 
	}
	
	@Override
	public String toString() {
		// Ancestors are capped at 10 entries to keep the output short, while interfaces are
		// printed in full.
		int joinLimit = 10;
		return "InstrumentationHelper ["
				+ (application != null ? "application=" + application + ", " : "")
				+ (className != null ? "className=" + className + ", " : "")
				+ (internalClassName != null ? "internalClassName=" + internalClassName + ", " : "")
				+ (codeSource != null ? "codeSource=" + codeSource + ", " : "")
				+ (loader != null ? "loader=" + loader + ", " : "")
				+ (ancestors != null ? "ancestors=" + joinLimited(ancestors, joinLimit) + ", " : "")
				+ (superClassName != null ? "superClassName=" + superClassName + ", " : "")
				+ (interfaces != null ? "interfaces=" + interfaces + ", " : "") + "flags=" + flags + ", "
				+ (instrumentation != null ? "instrumentation=" + instrumentation : "") + "]";
	}

	/**
	 * Extra elements are dropped with no marker: with 12 ancestors, only the first 10 in iteration
	 * order appear, as "[a, b, ...]".
	 */
	private String joinLimited(Collection<?> values, int limit) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		
		Iterator<?> it = values.iterator();
		int i = 0;

		while (it.hasNext() && i < limit) {
			if (i > 0)
				sb.append(", ");
			sb.append(it.next());
			i++;
		}
		sb.append("]");

		return sb.toString();	
	}

	public boolean isExcluded() {
		if (excluded!= null){
			return excluded;
		}
		// Computed on the first call from the current className; every later call returns the
		// cached value.
		excluded = !DataFlowAnalyzer.isNotExcluded(className);	
		return excluded;
	}
	
}

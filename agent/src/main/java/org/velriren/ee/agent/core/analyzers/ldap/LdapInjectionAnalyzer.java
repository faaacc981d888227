package org.velriren.ee.agent.core.analyzers.ldap;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import javax.naming.directory.InitialDirContext;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

/**
 * Checks the filter of DirContext search calls for tainted request data. Only the filter
 * expression is checked: the filterArgs of the four-argument forms are escaped by JNDI.
 */
public class LdapInjectionAnalyzer extends DataFlowAnalyzer {

	/**
	 * Single shared instance used by the static recordFilter callback.
	 */
	private static final LdapInjectionAnalyzer INSTANCE = new LdapInjectionAnalyzer();

	public static final String DIR_CONTEXT_CLASS_NAME = "javax/naming/directory/DirContext";

	private LdapInjectionAnalyzer() {
		super(VulnerabilityType.LDAP_INJECTION);
	}

	public static LdapInjectionAnalyzer getInstance() {
		return INSTANCE;
	}

	@Override
	public List<Class<?>> getInstrumentedClasses() {
		return Arrays.<Class<?>>asList(InitialDirContext.class);
	}

	@Override
	public void start(Instrumentation instrumentation) {
		super.start(instrumentation);
		initOnce(instrumentation);
	}

	@Override
	public ClassVisitor createVisitor(ClassVisitor next, InstrumentationHelper ih) {
		ClassVisitor cv = super.createVisitor(next, ih);
		// Only classes that implement DirContext directly get the search visitor.
		if (ih.containsInterface(DIR_CONTEXT_CLASS_NAME)) {
			cv = new SearchClassVisitor(cv);
		}
		return cv;
	}

	/**
	 * Callback on entry of search(name, filter, ...). The name is not checked.
	 */
	public static void recordFilter(Object name, String filter) {
		INSTANCE.checkFilter(filter);
	}

	private void checkFilter(String filter) {
		TaintedObjects to = getTaintedObjects();
		// Without tainted-object tracking, nothing is checked.
		if (to != null && filter != null) {
			checkTaintedValues(to, Arrays.asList(filter));
		}
	}

	/**
	 * Wraps the public search methods whose second parameter is the String filter.
	 */
	static class SearchClassVisitor extends ClassVisitor {

		SearchClassVisitor(ClassVisitor cv) {
			super(DataflowProxy.API, cv);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			Type[] argTypes = Type.getArgumentTypes(desc);
			if (Modifier.isPublic(access) && InstrumentationHelper.isConcrete(access) && "search".equals(name)
					&& argTypes.length >= 2 && Type.getType(String.class).equals(argTypes[1])) {
				mv = new CallbackAdviceAdapter(mv, access, name, desc, LdapInjectionAnalyzer.class, Object.class, String.class);
			}
			return mv;
		}
	}
}

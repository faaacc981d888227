/*
 * Detects request data stored into HTTP sessions and reports it as a trust-boundary violation.
 * createVisitor attaches a session visitor to classes that implement the servlet or Jetty session
 * interfaces, and to the Struts session map class. Store calls then arrive through
 * recordAttribute, recordAttributeByKey, handleInvocation or apply. All of them end in
 * taintSessionAttribute, which marks request-origin taint found in the value as session-persistent
 * and reports it.
 */
package org.velriren.ee.agent.core.analyzers.session;

import java.lang.instrument.Instrumentation;
import java.util.List;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.scoring.DatabaseOriginScore;
import org.velriren.ee.agent.core.analyzers.scoring.HdivProtectedScore;
import org.velriren.ee.agent.core.analyzers.scoring.Score;
import org.velriren.ee.agent.core.analyzers.scoring.XssScore;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.agent.services.dataflow.PersistentMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.function.BiFunction;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

@SuppressWarnings("rawtypes")
public class SessionTaintAnalyzer extends DataFlowAnalyzer implements BiFunction {
	private static final String SESSION_INTERFACE = "javax/servlet/http/HttpSession";
	private static final String ABSTRACT_SESSION_MANAGER_IF = "org/eclipse/jetty/server/session/AbstractSessionManager$SessionIf";
	private static final String JETTY_SESSION_HANDLER_IF = "org/eclipse/jetty/server/session/SessionHandler$SessionIf";
	private static final String STRUTS_SESSION_MAP = "org.apache.struts2.dispatcher.SessionMap";
	private static final String[] EXCLUDED_PREFIXES = {
			LibraryPackages.SPRING.getDotted(), LibraryPackages.SPRING_LIB.getDotted(),
			LibraryPackages.INTERNAL.getDotted(), LibraryPackages.INTERNAL_SECURITY.getDotted()};
	/**
	 * Created when the class loads. When filterEnabled is set, it is the subclass that registers
	 * itself as a session callback on each request start, so the static entry points reach that
	 * object.
	 */
	private static final SessionTaintAnalyzer INSTANCE =
			filterEnabled ? new SessionCallbackAnalyzer() : new SessionTaintAnalyzer();

	public SessionTaintAnalyzer() {
		super(VulnerabilityType.TRUST_BOUNDARY_VIOLATION);
		enabled = true;
	}

	@Override
	public void start(final Instrumentation instrumentation) {
		super.start(instrumentation);
		initOnce(instrumentation);
	}

	@Override
	public ClassVisitor createVisitor(final ClassVisitor cv, final InstrumentationHelper sc) {
		ClassVisitor v = super.createVisitor(cv, sc);
		// The session interfaces are checked first; the Struts map is matched by class name alone,
		// and a class matching neither keeps the parent visitor.
		if (sc.containsInterface(SESSION_INTERFACE) || sc.containsInterface(ABSTRACT_SESSION_MANAGER_IF)
				|| sc.containsInterface(JETTY_SESSION_HANDLER_IF)) {
			v = new SessionAttributeVisitor(v);
		} else if (STRUTS_SESSION_MAP.equals(sc.getClassName())) {
			v = new MapPutVisitor(v);
		}
		return v;
	}

	// callback invocation

	/**
	 * @return the shared analyzer instance
	 */
	public static SessionTaintAnalyzer getInstance() {
		return INSTANCE;
	}

	/**
	 * @param key
	 *            the session attribute name
	 * @param value
	 *            the session attribute value
	 */
	public static void recordAttributeByKey(final Object key, final Object value) {
		// String.valueOf turns a null key into "null" and any other key into its toString text.
		recordAttribute(String.valueOf(key), value);
	}

	/**
	 * @param key
	 *            the session attribute name
	 * @param value
	 *            the session attribute value
	 */
	public static void recordAttribute(final String key, final Object value) {
		getInstance().taintSessionAttribute(key, value);
	}

	private void taintSessionAttribute(final String key, final Object value) {
		// A null value carries no taint, and a missing tainted-objects registry leaves nothing to
		// search or record, so both cases return early.
		if (value == null) {
			return;
		}
		final TaintedObjects taintedObjects = getTaintedObjects();
		if (taintedObjects == null) {
			return;
		}
		// Values of Spring or internal agent classes skip the taint search and report, but their
		// key is still recorded below.
		if (!isExcludedType(value.getClass())) {
			// Only taint of request origin is collected, searching deeply inside the value; each
			// hit is marked as kept by the session before reporting.
			List<TaintedObject<?>> tainted = DataFlowTools.findDeeplyTainted(taintedObjects, value, VulnerabilityOrigin.REQUEST);
			for (TaintedObject to : tainted) {
				to.markAsPersistent(PersistentMark.SESSION);
			}
			reportTainted(taintedObjects, tainted);
		}
		recordTaintedObject(taintedObjects, key);
	}

	private boolean isExcludedType(final Class<?> clazz) {
		final String className = clazz.getName();
		for (String excludedPrefix : EXCLUDED_PREFIXES) {
			if (className.startsWith(excludedPrefix)) {
				return true;
			}
		}
		return false;
	}


	@Override
	protected Score[] getScoreFactors(final TaintedObject<?> taintedObject) {
		return new Score[] {
				DatabaseOriginScore.scoreOf(taintedObject),
				HdivProtectedScore.scoreOf(taintedObject),
				XssScore.scoreOf(taintedObject)
		};
	}

	public Boolean handleInvocation(final String name, final Object[] args) {
		// Returns TRUE only for these two names with exactly two arguments. The first argument is
		// cast to String, so a non-String key throws ClassCastException.
		if (("setAttribute".equals(name) || "putValue".equals(name)) && args.length == 2) {
			taintSessionAttribute((String) args[0], args[1]);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	@Override
	public Object apply(final Object name, final Object args) {
		// The casts fail unless name is a String and args an Object array.
		return handleInvocation((String) name, (Object[]) args);
	}
}

package org.velriren.ee.dataflow.threadlocal;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.agent.services.dataflow.ThreadLocalDataFlow;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.commons.function.Predicate;
import org.velriren.ee.dataflow.taint.PredicateTaintChecker;
import org.velriren.ee.dataflow.taint.TaintedObjectStore;

/**
 * Holds one tainted-object store plus the current view name and line. The view fields are plain
 * fields, so a shared instance needs per-thread overrides as in AsyncDataFlow.
 */
public class BaseDataFlow implements Serializable, ThreadLocalDataFlow {

	/**
	 * serialVersionUID : 1L
	 */
	private static final long serialVersionUID = 1L;

	private final TaintedObjects taintedObjects;

	private String viewName = null;
	/**
	 * MIN_VALUE means no view line has been set.
	 */
	private int viewLine = Integer.MIN_VALUE;

	public BaseDataFlow(List<Predicate<TaintedObject<?>>> list) {
		taintedObjects = createTaintedObjects(list);
	}

	/**
	 * The list is only inspected here. If it is empty now, consumers added to it later are never
	 * consulted by the returned store.
	 */
	static TaintedObjectStore createTaintedObjects(List<Predicate<TaintedObject<?>>> list) {
		// Consumers are only checked when any have been registered
		if (list.isEmpty()) {
			return new TaintedObjectStore();
		} else {
			return new PredicateTaintChecker(list);
		}
	}
	
	/**
	 * Returns the tainted objects which contains all the marks generated during a taint
	 * flow.
	 */
	@Override
	public TaintedObjects getTaintedObjects() {
		return taintedObjects;
	}

	/**
	 * Get associated application to retrieve additional data. This information might not be available.
	 */
	@Deprecated
	@Override
	public InfoPipeline getInfoPipeline() {
		final Application application = ContextHolder.getApplication();
		// Null when no application is set in the context holder.
		return application != null ? application.getInfoPipeline() : null;
	}

	/**
	 * Returns the view name.
	 */
	@Override
	public String getViewName() {
		return viewName;
	}

	/**
	 * Returns the view line, or {@link Integer#MIN_VALUE} if not set.
	 */
	@Override
	public int getViewLine() {
		return viewLine;
	}

	/**
	 * Sets the view name.
	 */
	@Override
	public void setViewName(final String name) {
		viewName = name;
	}

	/**
	 * Sets the view line.
	 */
	@Override
	public void setViewLine(final int line) {
		viewLine = line;
	}

	@Override
	public void markHdivProtected(String[] paramNames) {
		// Names with no tainted entry are skipped; a null array throws NullPointerException.
		for (String key : paramNames) {
			TaintedObject<?> object = taintedObjects.get(key);
			if (object != null) {
				object.markAsSecure(SecureMark.HDIV_PROTECTED);
			}
		}
	}

	@Override
	public void markHdivProtected(Set<VulnerabilityOriginType> types) {
		taintedObjects.setProtectionForOriginTypes(types);
	}

	@Override
	public String toString() {
		return String.valueOf(taintedObjects);
	}

}

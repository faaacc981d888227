package org.velriren.ee.dataflow.threadlocal;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Predicate;

/**
 * One instance is shared across threads, so view name and line are kept per thread instead of in
 * the inherited fields.
 */
public class AsyncDataFlow extends BaseDataFlow {

	/**
	 * serialVersionUID : 1L
	 */
	private static final long serialVersionUID = 1L;

	private final ThreadLocal<String> threadViewName = new ThreadLocal<String>();
	private final ThreadLocal<Integer> threadViewLine = new ThreadLocal<Integer>();
	
	/**
	 * Read once at class load; later property changes do not affect toString.
	 */
	private static final boolean dumpEnabled = ConfigProperty.ASYNC_TAINT_DUMP.isEnabled();

	public AsyncDataFlow(List<Predicate<TaintedObject<?>>> list) {
		super(list);
	}

	/**
	 * Returns the view name stored for the current thread.
	 */
	@Override
	public String getViewName() {
		return threadViewName.get();
	}

	/**
	 * Returns the view line stored for the current thread, or {@link Integer#MIN_VALUE} if none.
	 */
	@Override
	public int getViewLine() {
		final Integer line = threadViewLine.get();
		// MIN_VALUE matches the unset default used by BaseDataFlow.
		return line != null ? line : Integer.MIN_VALUE;
	}

	/**
	 * Sets the view name for the current thread.
	 */
	@Override
	public void setViewName(final String name) {
		threadViewName.set(name);
	}

	/**
	 * Sets the view line for the current thread.
	 */
	@Override
	public void setViewLine(final int line) {
		threadViewLine.set(line);
	}
	
	@Override
	public String toString() {
		// Unless dumping is enabled, returns an empty string instead of rendering the whole
		// tainted store.
		return dumpEnabled? super.toString() : "";
	}

}

/*
 * Runnable that asks the filter to write pending output for the given filter context when the
 * response is closed.
 */
package org.velriren.ee.commons.analyzers.http;

public class CloseCallback implements Runnable {

	private final HdivFilter filter;
	private final FilterContext filterContext;
	
	
	public CloseCallback(HdivFilter filter, FilterContext filterContext) {
		super();
		this.filter = filter;
		this.filterContext = filterContext;
	}


	@Override
	public void run() {
		filter.writeBeforeClose(filterContext);
	}

}

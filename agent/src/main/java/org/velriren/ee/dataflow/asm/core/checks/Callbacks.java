/*
 * Holds optional hooks that InvokeEmitter runs just before and just after emitting the aspect
 * call. andThen mutates this instance, appending to the after hook so the hooks run in the order
 * they were added.
 */
package org.velriren.ee.dataflow.asm.core.checks;

/**
 * Simple context that controls extra accounting and monitoring.
 */
public class Callbacks {
	Runnable before;
	Runnable after;
	
	public static Callbacks of(Runnable before) {
		Callbacks context = new Callbacks();
		context.before = before;
		return context;
	}
	
	public Callbacks andThen(final Runnable next) {
		if(after != null) {
			final Runnable previous = after;
			after = new Runnable() {
				
				@Override
				public void run() {
					previous.run();
					next.run();
				}
			};
		} else {
			after = next;			
		}
		
		return this;
	}
	
	private Callbacks(){}
	
	public static final Callbacks EMPTY = new Callbacks();
}

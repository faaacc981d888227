/*
 * Daemon worker thread that calls doWork each time signal() is called, or, after setInterval, when
 * that many milliseconds pass without a signal. The default interval of -1 waits for signals only.
 * Throwables from doWork go to onError, and the loop keeps going until shutdown.
 */
package org.velriren.ee.agent.core.health;

abstract class PeriodicTask extends Thread {

	private boolean stopped = false;
	private boolean signaled = false;
	private long intervalMillis = -1;
	private boolean workEnabled = true;

	public PeriodicTask(String name, boolean start) {
		super(name);
		setDaemon(true);
		if (start)
			start();
	}

	@Override
	public void run() {

		while (!isStopped()) {
			try {
				awaitSignal();
				resetSignal();
				if (workEnabled)
					doWork();
			} catch (Throwable ex) {
				onError(ex);
			}
		}

	}

	protected synchronized void awaitSignal() {
		try {
			// Skipping the wait when already signaled keeps a signal sent during doWork from being
			// lost.
			if (!signaled) {
				if (intervalMillis == -1) {
					wait();
				} else {
					wait(intervalMillis);
				}
			}
		} catch (Exception ex) {
		}
	}

	protected synchronized void resetSignal() {
		signaled = false;
	}

	public synchronized void signal() {
		signaled = true;
		notify();
	}

	protected abstract void doWork();

	protected void onError(Throwable t) {
	}

	public final synchronized boolean isStopped() {
		return stopped;
	}

	public final synchronized void shutdown() {
		stopped = true;
		setWorkEnabled(false);
		signal();
	}

	public void setInterval(long sleepTime) {
		this.intervalMillis = sleepTime;
	}

	public final synchronized void setWorkEnabled(boolean enabled) {
		workEnabled = enabled;
	}

}

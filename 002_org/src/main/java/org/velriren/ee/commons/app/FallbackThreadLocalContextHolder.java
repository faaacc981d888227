package org.velriren.ee.commons.app;

import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpRequestAdapter;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.slf4j.LoggerFactory;

/**
 * When the current thread has no application, falls back to transactions opened through wrap on
 * any thread.
 */
public class FallbackThreadLocalContextHolder extends PureThreadLocalContextHolder {
	List<ContextTransaction> archivedContext = new ArrayList<>();
	static final org.slf4j.Logger logger = LoggerFactory.getLogger(LocalContextHolder.class);

	@Override
	public Context get() {
		Context ctx = super.get();
		if (ctx.application == null) {
			synchronized (archivedContext) {
				if (archivedContext.isEmpty()) {
					return ctx;
				} else if (archivedContext.size() == 1) {
					// With exactly one open transaction, its request and response are reused as
					// they are.
					return ctx(archivedContext.get(0));
				} else {
					// Several archived transactions: use the first application with an empty request
					return ctx(archivedContext.get(0).app, new HttpRequestAdapter(), null);
				}
			}
		} else {
			return ctx;
		}
	}

	private Context ctx(ContextTransaction t) {
		return ctx(t.app, t.request, t.response);
	}

	private Context ctx(Application app, HttpRequest req, HttpResponse res) {
		Context ctx = new Context();
		ctx.application = app;
		ctx.request = req;
		ctx.response = res;
		return ctx;
	}

	@Override
	public Transaction wrap(Transaction t) {
		return new StoredTransaction(t);
	}

	class StoredTransaction implements Transaction {
		Transaction delegate;

		public StoredTransaction(Transaction delegate) {
			super();
			this.delegate = delegate;
			synchronized (archivedContext) {
				// The delegate must be a ContextTransaction, or the constructor throws
				// ClassCastException and nothing is archived.
				archivedContext.add((ContextTransaction) delegate);
			}
		}

		@Override
		public void close() {
			synchronized (archivedContext) {
				// Unregistered before the delegate closes, so get() stops offering this
				// transaction even if close fails.
				archivedContext.remove(delegate);
			}
			delegate.close();
		}

		@Override
		public void pause() {
			delegate.pause();
		}

		@Override
		public void resume() {
			delegate.resume();
		}

		@Override
		public Context getContext() {
			return delegate.getContext();
		}
	}

}

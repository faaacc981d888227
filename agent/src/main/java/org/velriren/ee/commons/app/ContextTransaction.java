package org.velriren.ee.commons.app;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;

/**
 * Internal implementation of the {@link Transaction} resource.
 * Note the class is package based to avoid creation on
 * the application side. The only way to crate a context is the proper
 * usage of {@link ContextHolder#transaction(Application, HttpRequest)}
 *
 * @see Transaction
 */
class ContextTransaction implements Transaction {

    /*
     * Representation of a transaction that does nothing.
     */
    static final Transaction noOpTransaction = new EmptyTransaction() {
        // Closing does nothing, so the context bound by the locking transaction stays in place.
        @Override
        public void close() {
        }
    };

    /*
     * Empty transaction with the special feature of clearing all the
     * references from the context when closed.
     */
    static final Transaction clearingTransaction
            = new EmptyTransaction() {
        @Override
        public void close() {
            // Clears whatever context the closing thread has at that moment, not one captured when
            // it was created.
            ContextHolder.clearContext(getContext());
        }
    };

    Application application;
    HttpRequest request;
    HttpResponse response;
    Context context;

    public ContextTransaction(Application app, HttpRequest req) {
        this(app, req, null);
    }

    public ContextTransaction(Application app,
                              HttpRequest req,
                              HttpResponse res) {
        this.application = app;
        this.request = req;
        this.response = res;
        // Binding happens at construction, replacing the application currently bound to this
        // thread.
        resume();
    }

    @Override
    public void resume() {
        // Each resume also clears callerInfo. A null request or response leaves the earlier value
        // in the context.
        this.context = ContextHolder.getInternalContext()
                .withApplication(application);
        if (this.request != null) {
            this.context.request = this.request;
        }
        if (this.response != null) {
            this.context.response = this.response;
        }
    }

    @Override
    public void pause() {
        // Fields are cleared, not restored, so pausing an inner transaction also drops an outer
        // one's binding.
        ContextHolder.clearContext(this.context);
    }

    @Override
    public void close() {
        pause();
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Empty implementation for the {@link Transaction} interface.
     * This component has a nature of raw implementation and is therefore marked
     * as package based. Clients should keep a reference of the original {@link Transaction}
     * instance and never depend on the use of this class
     */
    static abstract class EmptyTransaction implements Transaction {

        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }

        @Override
        public Context getContext() {
            // Has no context of its own and reports the calling thread's.
            return ContextHolder.getInternalContext();
        }
    }

}

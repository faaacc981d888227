/*
 * Context holder used when async taint tracking is on. Transactions passed to wrap are recorded in
 * a shared list while they are open. A thread whose own context has no application borrows one
 * from that list. With one open transaction, that transaction's data is copied into the borrowed
 * context; with several, a blank request is used.
 */
package org.velriren.ee.commons.app;

import java.util.ArrayList;
import java.util.List;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpRequestAdapter;
import org.velriren.ee.commons.analyzers.HttpResponse;

public class FallbackThreadLocalContextHolder extends PureThreadLocalContextHolder {

    /**
     * Shared by all threads and guarded by synchronizing on the list itself. Only
     * ContextTransaction instances are added.
     */
    List<ContextTransaction> storedTransactions = new ArrayList<>();

    final static Logger log = LoggerFactory.getLogger(LocalContextHolder.class);

    @Override
    public Context get() {
        final Context context = super.get();
        // Each fallback call builds a new Context that is not stored, so writes to it do not carry
        // over to the next call.
        if (context.application == null) { // this is the fallback creation
            synchronized (storedTransactions) {
                if (storedTransactions.isEmpty()) {
                    return context;
                } else if (storedTransactions.size() == 1) {
                    return contextFromTransaction(storedTransactions.get(0));
                } else {
                    // With two or more open transactions the request cannot be matched. The
                    // fallback therefore uses the first application, an empty HttpRequestAdapter
                    // and no response.
                    return createContext(storedTransactions.get(0).application,
                            new HttpRequestAdapter(),
                            null);
                }
            }
        }
        return context; // requests thread context
    }

    private Context contextFromTransaction(ContextTransaction txs) {
        return createContext(txs.application, txs.request, txs.response);
    }

    private Context createContext(Application app, HttpRequest req, HttpResponse res) {
        final Context context = new Context();
        context.application = app;
        context.request = req;
        context.response = res;
        return context;
    }

    @Override
    public Transaction wrap(Transaction tx) {
        return new StoredTransaction(tx);
    }

    /**
     * Registration happens in the constructor, so wrapping a Transaction that is not a
     * ContextTransaction fails the cast. Pause and resume leave the list untouched, so a paused
     * transaction can still feed the fallback.
     */
    class StoredTransaction implements Transaction {

        Transaction delegate;

        public StoredTransaction(Transaction tx) {
            this.delegate = tx;
            synchronized (storedTransactions) {
                storedTransactions.add((ContextTransaction) tx);
            }
        }

        @Override
        public void close() {
            synchronized (storedTransactions) {
                // Removal happens before the delegate closes. ContextTransaction does not override
                // equals, so the match is by identity.
                storedTransactions.remove(delegate);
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

package org.velriren.ee.commons.app;

import java.util.Arrays;

import org.velriren.ee.commons.agent.strategy.StrategySelector;
import org.velriren.ee.commons.agent.services.FilterExecutionStrategyService;
import org.velriren.ee.commons.agent.services.dataflow.CallerInfo;
import org.velriren.ee.commons.agent.services.dataflow.DebuggingLocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlow;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.SharedLocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.agent.services.dataflow.ThreadLocalDataFlow;
import org.velriren.ee.commons.analyzers.AttackBlocked;
import org.velriren.ee.commons.analyzers.AttackBlockedError;
import org.velriren.ee.commons.analyzers.AttackBlockedException;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * <p>
 * Holder with responsibilities:
 * <ul>
 * <li>Maintenance of the HttpRequest, HttpResponse and Application relevant to the
 * current thread {@link Transaction}
 * <li>Maintenance of the current working mode {@link WorkingMode}
 * <li>Propagation of application specific threadlocal data to asynchronous threads
 * <li>Service locator for the {@link LocalDataFlowHolder}
 * </ul>
 * <p>
 * Note the main entry point of this component is the method
 * {@link ContextHolder#transaction(Application, HttpRequest)}
 *
 * @see Transaction
 */
public class ContextHolder {

    private static final WorkingMode workingMode;
    private static LocalDataFlowHolder dataFlowHolder;
    private static StrategySelector filterService;

    private static final boolean blockWithHdivPage;

    private static final LocalContextHolder contextHolder;



    static { // static initalization
        workingMode = WorkingMode.valueOf();
        // Initialize service locadores
        dataFlowHolder = SharedLocalDataFlowHolder.EMPTY;
        filterService = new StrategySelector();

        blockWithHdivPage = ConfigProperty.BLOCK_WITH_HDIV_PAGE.isEnabled();

        // With async taint tracking on, threads with no application bound can fall back to an open
        // stored transaction; otherwise each thread sees only its own context.
        contextHolder = ConfigProperty.ASYNC_TAINT_TRACKING.isEnabled()
                ? new FallbackThreadLocalContextHolder()
                : new PureThreadLocalContextHolder();

        // Set the service to the locator
        registerFilterService();

    }

    static void registerFilterService() {
        try {
            // Called from the static initializer, so any failure is swallowed to keep class
            // initialization from failing.
            ServiceRegistryFactory.get().registerService(FilterExecutionStrategyService.class,
                    filterService);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Factory method to request a {@link Transaction}. Note if the application is
     * currently locked, the response will be a no-op transaction which can not be
     * overriden.
     *
     * @param app application reference
     * @param req request reference
     * @return a new {@link Transaction} or the {@link ContextTransaction#noOpTransaction}
     *         in case a lock on an existing transaction is found
     */
    public static Transaction transaction(Application app, HttpRequest req) {
        final Application application = getApplication();

        // While the bound application locks, the existing binding is left untouched and closing
        // the returned no-op transaction changes nothing.
        if (application != null && application.locks()) {
            return ContextTransaction.noOpTransaction;
        }
        return new ContextTransaction(app, req);
    }

    public static Transaction mandatoryTransaction(Application app,
                                                   HttpRequest req,
                                                   HttpResponse res) {
        // There is no lock check here, and the transaction is wrapped so the fallback holder can
        // track it while it is open.
        return contextHolder.wrap(new ContextTransaction(app, req, res));
    }

    public static void localTransaction(Application app, HttpRequest httpRequest) {
        // The constructor binds the application and request to this thread's context as a side
        // effect, and nothing is returned to close it.
        new ContextTransaction(app, httpRequest);
    }

    /**
     * Returns a transaction whose closing resets the current context. Note the use of
     * this method should be limmited to the closing of the http request in a final
     * filter or when catching application errors. (to clear dangling contexts)
     *
     * @return a null transaction, which only purpose is to clear the current context
     */
    public static Transaction getTransaction() {
        return ContextTransaction.clearingTransaction;
    }

    /**
     * Cascade the command to erase the existing application prop
     *
     * @param context context to be cleared
     */
    static void clearContext(Context context) {
        // withApplication(null) also clears callerInfo; filterExecuted, devtoolData, cacheData and
        // blockingException are kept.
        context.withApplication(null).request = null;
        context.response = null;
    }

    public static Context getContext() {
        // With the fallback holder this may be a context built on the fly whose changes are not
        // kept, so setters use getInternalContext instead.
        return contextHolder.get();
    }

    static Context getInternalContext() {
        return contextHolder.internalGet();
    }

    // -------- FUNCTIONAL DEFINITIONS --------------

    /**
     * Notification of an invokation of a target method by the instrumentation layer.
     *
     * @param callerInfo descriptor of the current context instance
     */
    public static void setCallerInfo(CallerInfo callerInfo) {
        getInternalContext().callerInfo = callerInfo;
    }

    /**
     * Query the current caller information
     *
     * @return valid caller information
     */
    public static CallerInfo getCallerInfo() {
        return getContext().callerInfo;
    }

    /**
     * Query the current application instance
     *
     * @return valid application instance
     */
    public static Application getApplication() {
        return getContext().application;
    }

    /**
     * Query the current http request instance
     *
     * @return valid http request instance or null if not requested
     */
    public static HttpRequest getHttpRequest() {
        return getContext().request;
    }

    /**
     * Query the current http response instance
     *
     * @return valid http response instance or null if not requested
     */
    public static HttpResponse getHttpResponse() {
        return getContext().response;
    }

    /**
     * Notification that the current filtering phase has been executed
     *
     * @param executed final decission of the filter to determine if a given request has
     *            veen correctly processed
     */
    public static void setFilterExecuted(Boolean executed) {
        getInternalContext().filterExecuted = executed;
    }

    /**
     * Queries if the current filtering phase has been executed
     *
     * @param filterName generic filter name discriminator
     * @return true if the filtering has ocurred and false otherwise
     */
    public static boolean isFilterExecuted(String filterName) {
        // Any non-null value, including FALSE, counts as executed.
        if (getContext().filterExecuted != null) {
            return true;
        }
        // A filter the strategy skips is recorded as executed, so later calls return at the first
        // check.
        if (!filterService.shouldExecute(filterName)) {
            setFilterExecuted(Boolean.TRUE);
            return true;
        }
        return false;
    }

    /**
     * Determine the current working mode of the Adapter
     *
     * @return the current working mode, which is set at the class loading and never
     *         changes during the application lifecycle
     */
    public static WorkingMode getWorkingMode() {
        return workingMode;
    }

    /**
     * Queries the data required for the graphical console
     *
     * @return a valid {@link DevtoolData} or null if not found
     */
    public static DevtoolData getDevtoolData() {
        return getContext().devtoolData;
    }

    /**
     * Sets the data required for the graphical console
     *
     * @param devtoolData data to store in the current context
     */
    public static void setDevtoolData(DevtoolData devtoolData) {
        getInternalContext().devtoolData = devtoolData;
    }

    // -------- DATAFLOW RELATED --------------------

    @Deprecated
    public static ThreadLocalDataFlow getThreadLocalDataFlow() {
        // The result is null whenever the holder's data flow is another kind.
        LocalDataFlow localDataFlow = dataFlowHolder.getLocalDataFlow();
        // returns null when the data flow is not thread local
        return localDataFlow instanceof ThreadLocalDataFlow
                ? (ThreadLocalDataFlow) localDataFlow
                : null;
    }

    public static LocalDataFlow getLocalDataFlow() {
        return dataFlowHolder.getLocalDataFlow();
    }

    public static TaintedObjects getTaintedObjects() {
        return dataFlowHolder.getTaintedObjects();
    }

    public static LocalDataFlowHolder getInternalHolder() {
        // Unwraps the debugging wrapper so callers get the holder it delegates to.
        if (dataFlowHolder instanceof DebuggingLocalDataFlowHolder) {
            return ((DebuggingLocalDataFlowHolder) dataFlowHolder).getInternalHolder();
        }
        return dataFlowHolder;
    }

    /**
     * contxt is only checked for null; otherwise the result is the same as getTaintedObjects().
     */
    public static TaintedObjects getTaintedObjects(Object contxt) {
        if (contxt == null) {
            // drop the two innermost frames so the trace points at the caller
            NullPointerException exception = new NullPointerException();
            StackTraceElement[] stackTrace = exception.getStackTrace();
            exception.setStackTrace(Arrays.copyOfRange(stackTrace, 2, stackTrace.length));
            throw exception;
        }
        return dataFlowHolder.getTaintedObjects();
    }

    public static DataflowProxy getDataFlowProxy() {
        // The local data flow is handed out directly as the proxy.
        return getLocalDataFlow();
    }

    public static void clearLocalDataFlow() {
        // This clears the cache of the thread's own context, not that of a fallback context.
        dataFlowHolder.clearLocalDataFlow();
        // Cleaning the cache too
        getInternalContext().cacheData = null;
    }

    /**
     * Modify the Dataflow holder.
     *
     * @param newHolder the new holder
     * @return the holder in use, wrapped for debugging if call logging is enabled
     */
    public static LocalDataFlowHolder setThreadLocalDataFlow(LocalDataFlowHolder newHolder) {
        // The holder is static, so the change applies to every thread.
        dataFlowHolder = newHolder;
        applyDebuggingWrapper();
        return dataFlowHolder;
    }

    static void applyDebuggingWrapper() {
        // EMPTY is never wrapped, so identity comparisons against it keep working.
        if (dataFlowHolder == SharedLocalDataFlowHolder.EMPTY) {
            // no action required
            return;
        }
        // Any LOG_CALLS value other than NONE wraps the holder. The instanceof checks prevent
        // double wrapping and unwrap again when set back to NONE.
        if (!ConfigProperty.LOG_CALLS.isEqualTo("NONE")) {
            if (!(dataFlowHolder instanceof DebuggingLocalDataFlowHolder)) {
                dataFlowHolder = new DebuggingLocalDataFlowHolder(dataFlowHolder);
            }
        } else if (dataFlowHolder instanceof DebuggingLocalDataFlowHolder) {
            dataFlowHolder = ((DebuggingLocalDataFlowHolder) dataFlowHolder).getInternalHolder();
        }
    }

    @Deprecated
    public static <T> T getCachedData(Object key) {
        return getContext().getCacheData(key);
    }

    @Deprecated
    public static void putCachedData(Object key, Object value) {
        getInternalContext().putCacheData(key, value);
    }

    public static AttackBlocked blockingException(String message, TaintedInfo<?> taintedInfo) {
        // BLOCK_WITH_ERROR chooses between AttackBlockedError and AttackBlockedException.
        final AttackBlocked exception = ConfigProperty.BLOCK_WITH_ERROR.isEnabled()
                ? new AttackBlockedError(message, describeParameter(taintedInfo))
                : new AttackBlockedException(message, describeParameter(taintedInfo));
        // The exception is remembered only in this mode; otherwise clearBlockingException and
        // rethrowBlockingExceptionIfExisted do nothing.
        if (blockWithHdivPage) {
            getInternalContext().blockingException = exception;
        }
        return exception;
    }

    public static void clearBlockingException() {
        if (blockWithHdivPage) {
            getInternalContext().blockingException = null;
        }
    }

    public static void rethrowBlockingExceptionIfExisted() {
        if (blockWithHdivPage) {
            // Read before clearing, so a stored exception is rethrown only once; throwAttack gets
            // null when none was stored.
            AttackBlocked exception = getContext().blockingException;
            clearBlockingException();
            AttackBlockedException.throwAttack(exception);
        }
    }

    private static String describeParameter(TaintedInfo<?> taintedInfo) {
        // For example, name "id" and value "42" give "id@@@42"; null info gives null.
        return taintedInfo == null
                ? null
                : taintedInfo.getParameterName() + "@@@" + taintedInfo.getParameterValue();
    }

}

/*
 * Watches Java permission checks by wrapping whichever security manager is installed in a
 * forwarding manager, which passes each checkPermission call to handlePermission and then to the
 * wrapped delegate. handlePermission turns file executions and socket connects or accepts into
 * events on the registry's EventDispatcher. Other permissions that match no entry in the per-class
 * name-prefix table are written to permissions.txt when tracing is configured. The forwarder is
 * created only when the constructor is asked to trace, and it is not installed here. Callers fetch
 * it through getSecurityManager and keep the delegate and system manager in step with
 * setSecurityManager or restoreSecurityManager.
 */
package org.velriren.ee.agent.core.management;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.lang.management.ManagementPermission;
import java.lang.reflect.ReflectPermission;
import java.net.InetAddress;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.security.Permission;
import java.security.SecurityPermission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.logging.LoggingPermission;

import javax.management.MBeanPermission;
import javax.management.MBeanServerPermission;
import javax.management.MBeanTrustPermission;
import javax.security.auth.AuthPermission;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.analyzers.target.TargetId;
import org.velriren.ee.commons.ThrowableUtils;
import org.velriren.ee.commons.agent.services.Event;
import org.velriren.ee.commons.agent.services.EventDispatcher;
import org.velriren.ee.commons.agent.services.SecurityManagerExt;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Class that implements the HDIV Service to analyze Java Permissions.
 */
public class SecurityManagerService implements SecurityManagerExt {

    /**
     * Logged under the SecurityManagerExt interface name rather than this class, and shared with
     * the inner forwarder for recording errors.
     */
    Logger logger = LoggerFactory.getLogger(org.velriren.ee.commons.agent.services.SecurityManagerExt.class);

    /**
     * Name prefixes of RuntimePermission targets that tracing skips; entries ending in a dot cover
     * a whole family, e.g. "exitVM." matches "exitVM.0" and "getenv." matches "getenv.PATH".
     */
    private final List<String> runtimeTargets = Arrays.asList(new String[] { "getClassLoader", "createClassLoader",
            "loadLibrary.", "readFileDescriptor", "writeFileDescriptor", "queuePrintJob", "accessClassInPackage.",
            "defineClassInPackage.", "accessDeclaredMembers", "setContextClassLoader", "charsetProvider",
            "getProtectionDomain", "shutdownHooks", "accessClassInPackage.", "exitVM.", "modifyThread",
            "modifyThreadGroup", "readFileDescriptor", "selectorProvider", "setDefaultUncaughtExceptionHandler",
            "getenv.", "setFactory", "setIO" });

    private static final List<String> emptyNames = Arrays.asList(new String[] { "" });

    /**
     * Maps an exact permission class to accepted name prefixes. isAllowed looks it up with
     * getClass(), so a subclass of a listed permission type finds no entry and is traced.
     */
    private final Map<Class<?>, List<String>> allowedNamesByClass = new HashMap<Class<?>, List<String>>();

    /**
     * Non-null only when tracing was requested, TRACE_SECURITY_PERMISSIONS is enabled and the file
     * could be created; while it is null, tracePermission writes nothing.
     */
    private FileOutputStream traceStream;

    /**
     * Null unless the constructor ran with traceProtectionDomain true and the wrap succeeded;
     * every method here tests it before use.
     */
    ForwardingSecurityManager forwardingManager;

    /**
     * Fills the allow table first. Only when traceProtectionDomain is true does it open the trace
     * file (if configured) and wrap the manager installed at this moment, which may be null.
     */
    public SecurityManagerService(boolean traceProtectionDomain) {

        allowedNamesByClass.put(RuntimePermission.class, runtimeTargets);

        allowedNamesByClass.put(LoggingPermission.class, Arrays.asList(new String[] { "control" }));
        allowedNamesByClass.put(FilePermission.class, Arrays.asList(new String[] { "read", "write", "delete" }));
        allowedNamesByClass.put(SecurityPermission.class, Arrays.asList(new String[] { "getProperty.", "getPolicy",
                "createAccessControlContext" }));
        allowedNamesByClass
                .put(NetPermission.class,
                        Arrays.asList(new String[] { "getCookieHandler", "getNetworkInformation", "getProxySelector",
                                "getResponseCache", "specifyStreamHandler" }));
        allowedNamesByClass.put(MBeanPermission.class, emptyNames);
        allowedNamesByClass.put(MBeanServerPermission.class, emptyNames);
        allowedNamesByClass.put(MBeanTrustPermission.class, emptyNames);
        allowedNamesByClass.put(ManagementPermission.class, emptyNames);

        allowedNamesByClass.put(ReflectPermission.class, emptyNames);
        allowedNamesByClass.put(PropertyPermission.class, emptyNames);

        allowedNamesByClass.put(AuthPermission.class, emptyNames);

        if (traceProtectionDomain) {
            if (ConfigProperty.TRACE_SECURITY_PERMISSIONS.isEnabled()) {
                try {
                    // A new FileOutputStream truncates any earlier permissions.txt in the
                    // configured directory; if the file cannot be created, a stack trace is
                    // printed and traceStream stays null.
                    traceStream = new FileOutputStream(new File(ConfigProperty.HDIV_CONFIG_DIR.getValue(),
                            "permissions.txt"));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Captured once here; later replacements reach the forwarder only through
                // setSecurityManager.
                SecurityManager securityManager = System.getSecurityManager();
                this.forwardingManager = new ForwardingSecurityManager(securityManager);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Error starting security manager service", e);
            }
        }
    }

    @Override
    public SecurityManager getSecurityManager() {
        // Hands out the forwarder so the caller can install it; without one, falls back to the
        // live system manager.
        if (forwardingManager != null) {
            return forwardingManager;
        } else {
            return System.getSecurityManager();
        }
    }

    /**
     * Reinstalls the manager the forwarder currently delegates to, which is the one captured at
     * construction or the last one passed to setSecurityManager; does nothing when there is no
     * forwarder.
     */
    public void restoreSecurityManager() {
        if (forwardingManager != null) {
            System.setSecurityManager(forwardingManager.delegate);
        }
    }

    /**
     * Looked up on each call rather than cached, so the dispatcher must be registered by the time
     * an execute or socket permission arrives.
     */
    EventDispatcher getEventDispatcher() {
        return ServiceRegistryFactory.get(EventDispatcher.class);
    }

    /**
     * Classifies one permission. RuntimePermission names starting with accessClassInPackage. or
     * exitVM., and file read, write, delete or execute, count as handled. Everything else falls
     * through to tracePermission, including each socket permission even after its event is sent.
     * Exceptions from the dispatcher propagate to the caller.
     */
    void handlePermission(Permission permission) {
        String simpleName = permission.getClass().getSimpleName();
        String name = permission.getName();
        boolean used = false;
        if (permission instanceof RuntimePermission) {
            if (name.startsWith("accessClassInPackage.")) {
                used = true;
            } else if (name.startsWith("exitVM.")) {
                used = true;
            }
        } else if (permission instanceof FilePermission) {
            String actions = permission.getActions();
            // Actions must be exactly "execute", so "read,execute" matches none of the branches
            // and is traced. The JDK checks a relative command under the <<ALL FILES>> name, which
            // is excluded here; checkExec records those commands instead.
            if ("execute".equals(actions) && !"<<ALL FILES>>".equals(name)) {
                used = true;
                if (!"<<ALL FILES>>".equals(name)) {
                    getEventDispatcher().dispatch(new Event(Event.EventType.FILE_EXEC, name));
                }
            } else if ("read".equals(actions) || "write".equals(actions) || "delete".equals(actions)) {
                used = true;
            }
        } else if (permission instanceof SocketPermission) {
            // String.valueOf avoids calling methods on a null action string. Connect is tested
            // before accept, so "connect,accept" yields only an outgoing event. The event text is
            // '<' for outgoing or '>' for incoming, followed by TargetId's qualified name of the
            // permission name.
            String actionString = String.valueOf(permission.getActions());
            if (actionString.contains("connect")) {
                TargetId targetId = new TargetId(permission.getName());
                getEventDispatcher().dispatch(
                        new Event(Event.EventType.NET_CONNECTION, "<" + targetId.getQualifiedName()));
            } else if (actionString.contains("accept")) {
                TargetId targetId = new TargetId(permission.getName());
                getEventDispatcher().dispatch(
                        new Event(Event.EventType.NET_CONNECTION, ">" + targetId.getQualifiedName()));
            }
        } else if ("URLPermission".equals(simpleName)) {
            // Nothing to do.
        }
        if (!used) {
            tracePermission(permission);
        }
    }

    /**
     * Writes one CRLF-terminated line in the platform charset, e.g.
     * Class:java.lang.RuntimePermission Name:setSecurityManager Actions: followed by its actions.
     * Write failures are printed and ignored so the permission check continues.
     */
    private void tracePermission(Permission permission) {
        if (traceStream != null && !isAllowed(permission)) {
            try {
                traceStream.write(("Class:" + permission.getClass().getName() + " Name:" + permission
                        .getName() + " Actions:" + permission.getActions() + "\r\n").getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the name starts with any prefix registered for the exact class: RuntimePermission
     * getClassLoader matches runtimeTargets and is not traced, while setSecurityManager matches
     * none and returns false. A class without an entry also returns false.
     */
    private boolean isAllowed(Permission permission) {
        List<String> candidates = allowedNamesByClass.get(permission.getClass());
        if (candidates != null) {
            for (String candidate : candidates) {
                if (permission.getName().startsWith(candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setSecurityManager(SecurityManager manager) {

        if (forwardingManager != null) {
            forwardingManager.delegate = manager;
        }
        System.setSecurityManager(manager);

    }

    /**
     * Records each checkPermission call through the outer service, then defers to the delegate;
     * with a null delegate, checkPermission records but denies nothing. The JDK's specific checkX
     * methods build a permission and call checkPermission, so the overrides below that call super
     * first are recorded and forwarded there, then also invoke the delegate's own checkX.
     */
    class ForwardingSecurityManager extends SecurityManager {
        SecurityManager delegate;

        ForwardingSecurityManager(SecurityManager delegate) {
            this.delegate = delegate;
        }

        /**
         * Queries that return state, here and in getSecurityContext and getThreadGroup, are
         * answered by the delegate when there is one, so callers see the wrapped manager's view.
         */
        @Override
        @Deprecated
        public boolean getInCheck() {
            if (delegate != null) {
                return delegate.getInCheck();
            } else {
                return super.getInCheck();
            }
        }

        @Override
        public Object getSecurityContext() {
            if (delegate != null) {
                return delegate.getSecurityContext();
            } else {
                return super.getSecurityContext();
            }
        }

        public void setDelegate(SecurityManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public void checkPermission(Permission perm) {
            // Recording runs first, and any Throwable from it is logged and swallowed, so a
            // failing dispatcher or trace file never denies access; only an exception from the
            // delegate does.
            try {
                handlePermission(perm);
            } catch (Throwable t) {
                ThrowableUtils.hdivHandle(logger,
                        "Error checking permissions in security manager service", t);
            }

            if (delegate != null) {
                delegate.checkPermission(perm);
            }
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
            // As in the single-argument form, an exception from recording is logged and swallowed.
            try {
                handlePermission(perm);
            } catch (Throwable t) {
                ThrowableUtils.hdivHandle(logger,
                        "Error checking permissions in security manager service", t);
            }

            // The context is passed on unchanged; with no delegate, nothing denies.
            if (delegate != null) {
                delegate.checkPermission(perm, context);
            }
        }

        @Override
        public void checkCreateClassLoader() {
            // super sends RuntimePermission createClassLoader through checkPermission above; the
            // name matches runtimeTargets, so it is not traced.
            super.checkCreateClassLoader();

            if (delegate != null) {
                delegate.checkCreateClassLoader();
            }
        }

        @Override
        public void checkAccess(Thread t) {
            super.checkAccess(t);

            if (delegate != null) {
                delegate.checkAccess(t);
            }
        }

        @Override
        public void checkAccess(ThreadGroup g) {
            super.checkAccess(g);

            if (delegate != null) {
                delegate.checkAccess(g);
            }
        }

        @Override
        public void checkExit(int status) {
            // super checks RuntimePermission exitVM.<status>, e.g. exitVM.0, which
            // handlePermission counts as handled.
            super.checkExit(status);

            if (delegate != null) {
                delegate.checkExit(status);
            }
        }

        @Override
        public void checkExec(String cmd) {
            // For a relative command the JDK's own check uses <<ALL FILES>>, so the real name is
            // recorded here first; an absolute path is recorded when super's FilePermission passes
            // through checkPermission. E.g. checkExec("ls") and checkExec("/bin/ls") each dispatch
            // FILE_EXEC with their own name. An exception thrown while recording here reaches the
            // caller of checkExec.
            if (!new File(cmd).isAbsolute()) {
                handlePermission(new FilePermission(cmd, "execute"));
            }
            super.checkExec(cmd);

            if (delegate != null) {
                delegate.checkExec(cmd);
            }
        }

        @Override
        public void checkLink(String lib) {
            // super checks RuntimePermission loadLibrary.<lib>, which matches the "loadLibrary."
            // prefix and is not traced.
            super.checkLink(lib);

            if (delegate != null) {
                delegate.checkLink(lib);
            }
        }

        @Override
        public void checkRead(FileDescriptor fd) {
            // The readFileDescriptor RuntimePermission from super matches runtimeTargets, so it is
            // forwarded but not traced.
            super.checkRead(fd);

            if (delegate != null) {
                delegate.checkRead(fd);
            }
        }

        @Override
        public void checkRead(String file) {
            // super's FilePermission with action read is counted as handled in handlePermission;
            // the same holds for the write and delete checks below.
            super.checkRead(file);

            if (delegate != null) {
                delegate.checkRead(file);
            }
        }

        @Override
        public void checkRead(String file, Object context) {
            super.checkRead(file, context);

            if (delegate != null) {
                delegate.checkRead(file, context);
            }
        }

        @Override
        public void checkWrite(FileDescriptor fd) {
            super.checkWrite(fd);

            if (delegate != null) {
                delegate.checkWrite(fd);
            }
        }

        @Override
        public void checkWrite(String file) {
            super.checkWrite(file);

            if (delegate != null) {
                delegate.checkWrite(file);
            }
        }

        @Override
        public void checkDelete(String file) {
            super.checkDelete(file);

            if (delegate != null) {
                delegate.checkDelete(file);
            }
        }

        @Override
        public void checkConnect(String host, int port) {
            // super turns this into a SocketPermission with connect, or with resolve when port is
            // -1; only the connect case produces an outgoing NET_CONNECTION event.
            super.checkConnect(host, port);

            if (delegate != null) {
                delegate.checkConnect(host, port);
            }
        }

        @Override
        public void checkConnect(String host, int port, Object context) {
            super.checkConnect(host, port, context);

            if (delegate != null) {
                delegate.checkConnect(host, port, context);
            }
        }

        @Override
        public void checkListen(int port) {
            // The listen SocketPermission built by super sends no event and is only traced.
            super.checkListen(port);

            if (delegate != null) {
                delegate.checkListen(port);
            }
        }

        @Override
        public void checkAccept(String host, int port) {
            // super's accept SocketPermission becomes the incoming '>' event in handlePermission.
            super.checkAccept(host, port);

            if (delegate != null) {
                delegate.checkAccept(host, port);
            }
        }

        @Override
        public void checkMulticast(InetAddress maddr) {
            super.checkMulticast(maddr);

            if (delegate != null) {
                delegate.checkMulticast(maddr);
            }
        }

        @Override
        @Deprecated
        public void checkMulticast(InetAddress maddr, byte ttl) {
            super.checkMulticast(maddr, ttl);

            if (delegate != null) {
                delegate.checkMulticast(maddr, ttl);
            }
        }

        @Override
        public ThreadGroup getThreadGroup() {
            if (delegate != null) {
                return delegate.getThreadGroup();
            } else {
                return super.getThreadGroup();
            }
        }

        @Override
        public void checkPropertiesAccess() {
            super.checkPropertiesAccess();

            if (delegate != null) {
                delegate.checkPropertiesAccess();
            }
        }

        @Override
        public void checkPropertyAccess(String key) {
            super.checkPropertyAccess(key);

            if (delegate != null) {
                delegate.checkPropertyAccess(key);
            }
        }

        @Override
        @Deprecated
        public boolean checkTopLevelWindow(Object window) {
            // When a delegate exists its answer replaces super's; super's result is returned only
            // when no delegate is set.
            boolean result = super.checkTopLevelWindow(window);

            if (delegate != null) {
                result = delegate.checkTopLevelWindow(window);
            }

            return result;
        }

        @Override
        public void checkPrintJobAccess() {
            super.checkPrintJobAccess();

            if (delegate != null) {
                delegate.checkPrintJobAccess();
            }
        }

        @Override
        @Deprecated
        public void checkSystemClipboardAccess() {
            super.checkSystemClipboardAccess();

            if (delegate != null) {
                delegate.checkSystemClipboardAccess();
            }

        }

        @Override
        @Deprecated
        public void checkAwtEventQueueAccess() {
            super.checkAwtEventQueueAccess();

            if (delegate != null) {
                delegate.checkAwtEventQueueAccess();
            }
        }

        @Override
        public void checkPackageAccess(String pkg) {
            // super checks RuntimePermission accessClassInPackage.<pkg>, which handlePermission
            // counts as handled.
            super.checkPackageAccess(pkg);

            if (delegate != null) {
                delegate.checkPackageAccess(pkg);
            }
        }

        @Override
        public void checkPackageDefinition(String pkg) {
            super.checkPackageDefinition(pkg);

            if (delegate != null) {
                delegate.checkPackageDefinition(pkg);
            }
        }

        @Override
        public void checkSetFactory() {
            super.checkSetFactory();

            if (delegate != null) {
                delegate.checkSetFactory();
            }
        }

        @Override
        @Deprecated
        public void checkMemberAccess(Class<?> clazz, int which) {
            super.checkMemberAccess(clazz, which);

            if (delegate != null) {
                delegate.checkMemberAccess(clazz, which);
            }
        }

        @Override
        public void checkSecurityAccess(String target) {
            // super checks SecurityPermission(target); targets starting with getProperty.,
            // getPolicy or createAccessControlContext are not traced, others are.
            super.checkSecurityAccess(target);

            if (delegate != null) {
                delegate.checkSecurityAccess(target);
            }
        }
    }
}

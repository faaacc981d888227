/*
 * Checks the target of each socket connection reported by a NET_CONNECTION event. The target
 * string is packaged as DetectionEvidence together with the application and HTTP request of the
 * current context. It reaches checkAttack, and so the whitelist analyzer, only when
 * SecureUrlUtils.isAllowed rejects it. The instrumented classes cover classic sockets, URL,
 * InetAddress and the NIO channel implementations, and only blocking mode is offered.
 */
package org.velriren.ee.agent.core.analyzers.resources;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.DetectionEvidence;
import org.velriren.ee.agent.core.analyzers.attack.WhitelistAnalyzer;
import org.velriren.ee.agent.core.util.SecureUrlUtils;
import org.velriren.ee.commons.agent.services.Event;
import org.velriren.ee.commons.agent.services.EventAware;
import org.velriren.ee.commons.analyzers.Exclusion;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpRequestAdapter;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.analyzers.info.AssistedWhitelistRuleInfo;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Whitelist-based analyzer that validates the targets of all socket connections.
 */
public class SocketConnectionAnalyzer extends DataFlowAnalyzer implements EventAware {
    
    public SocketConnectionAnalyzer() {
        super(VulnerabilityType.ARBITRARY_SOCKET_CONNECTION, new WhitelistAnalyzer(WhitelistAnalyzer.NO_CONVERTER));
    }

    @Override
    public void onEvent(Event event) {
        if (event.getType() == Event.EventType.NET_CONNECTION) {
            // The cast is unchecked, so data that is not a String throws ClassCastException here.
            String data = (String) event.getData();
            checkConnection(data);
        }
    }

    private void checkConnection(String str) {
        // The evidence is built before the try block, so a failure in currentApplication,
        // currentRequest or initPolicies reaches the caller instead of being logged. The target
        // string fills both of the first two constructor arguments, and the policies come from the
        // analyzer's current state.
        DetectionEvidence event = new DetectionEvidence(str, str, currentApplication(), currentRequest(), VulnerabilityType.ARBITRARY_SOCKET_CONNECTION)
            .initPolicies(getState())
            .putAdditional(Exclusion.AdditionalEvidences.SOURCE, AssistedWhitelistRuleInfo.Type.SOCKET);
        event.setMatches(Arrays.asList(new Match(
            "Invalid socket connection:" + str, 10)));
        // Any Throwable thrown by SecureUrlUtils.isAllowed or checkAttack is caught and passed to
        // logError, not rethrown.
        try {
            if (!SecureUrlUtils.isAllowed(str)) {
                checkAttack(event);
            }
        } catch (Throwable t) {
            logError("Error executing attack check", t);
        }
    }

    @Override
    public List<Class<?>> getInstrumentedClasses() {
        // The JDK-internal implementation classes are looked up by name through loadClassOrNull
        // rather than referenced as class literals.
        return Arrays.asList(DatagramSocket.class, ServerSocket.class, InetAddress.class, 
                loadClassOrNull("java.net.HttpConnectSocketImpl"), MulticastSocket.class, Socket.class,
                URL.class, loadClassOrNull("java.net.SocksSocketImpl"), 
                loadClassOrNull("sun.nio.ch.AsynchronousServerSocketChannelImpl"), loadClassOrNull("sun.nio.ch.AsynchronousSocketChannelImpl"), 
                loadClassOrNull("sun.nio.ch.DatagramChannelImpl"), loadClassOrNull("sun.nio.ch.ServerSocketChannelImpl"), 
                loadClassOrNull("sun.nio.ch.SocketChannelImpl"));
    }
    
    /**
     * Resolution order matters: the application bound in ContextHolder takes precedence over the
     * one derived from the thread's context class loader.
     */
    private Application currentApplication() {
        Application application = ContextHolder.getApplication();
        if (application == null) {
            // fall back to the application of the current context class loader
            application = Applications.forLoader(Thread.currentThread().getContextClassLoader());
        }
        return application;
    }
    
    /**
     * Never returns null: when ContextHolder has no request, a new empty HttpRequestAdapter takes
     * its place, so the evidence always holds a request object.
     */
    private HttpRequest currentRequest() {
        HttpRequest request = ContextHolder.getHttpRequest();
        if (request == null) {
            request = new HttpRequestAdapter();
        }
        return request;
    }
    
    
    // only blocking is supported, detection-only mode is not
    @Override
    public boolean canDetect() {
        return false;
    }

    @Override
    public ProtectionType canBlock() {
        return ProtectionType.BLOCK;
    }
    
}

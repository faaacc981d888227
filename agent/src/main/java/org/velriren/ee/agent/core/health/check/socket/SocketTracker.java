/*
 * Callback told the host when SSL sockets connect, and told when they close.
 */
package org.velriren.ee.agent.core.health.check.socket;

import javax.net.ssl.SSLSocket;

public interface SocketTracker {

    void onConnect(String host, SSLSocket socket);

    void onClose(SSLSocket socket);

}

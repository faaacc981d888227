/*
 * Registers a server with the console and later sends it server details, both as JSON over one
 * BaseClient. The constructor builds the server URL and the token and hands the tokens to
 * ConsoleConnectionManager before any request. subscribe posts the subscription info and returns
 * the token, while update sends a ServerInfo with PUT. A failure in either returns null, and
 * errorLogged makes only the first failure in a run get logged until a call succeeds.
 */
package org.velriren.ee.commons.server;

import lib.com.fasterxml.jackson.databind.ObjectMapper;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.client.BaseClient;
import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.HttpMethod;

public class DefaultServerFacade implements ServerFacade {

    private static final Logger logger = LoggerFactory.getLogger(ServerFacade.class.getSimpleName());
    private final BaseClient client = new BaseClient();
    private final String serverUrl;
    private final String token;
    private final SubscriptionInfo subscriptionInfo;
    private boolean errorLogged = false;
    private final ObjectMapper mapper = new ObjectMapper();

    public DefaultServerFacade(final String consoleUrl, final String applicationId, final String baseToken) {
        this(consoleUrl, applicationId, null, baseToken, null);
    }

    public DefaultServerFacade(final String consoleUrl, final String serverId, final String serverUuid, final String baseToken) {
        this(consoleUrl, serverId, serverUuid, baseToken, null);
    }

    public DefaultServerFacade(final String consoleUrl, final String serverId, final String serverUuid, final String baseToken,
            SubscriptionInfo subscriptionInfo) {
        // Example: server id s1 and uuid u give .../api/server/s1?serveruuid=u, and base token B
        // gives the token B:s1:u. With a null uuid both extras are dropped, giving /api/server/s1
        // and B:s1.
        this.serverUrl = consoleUrl + "/api/server/" + serverId + (serverUuid != null ? "?serveruuid=" + serverUuid : "");
        this.client.setSecurityToken(baseToken);
        ConsoleConnectionManager.setBaseToken(baseToken);
        this.token = baseToken + ":" + serverId + (serverUuid != null ? ":" + serverUuid : "");
        this.subscriptionInfo = subscriptionInfo;
        ConsoleConnectionManager.setToken(token);
        logger.info("Server {} suscribed.", serverId);
    }

    @Override
    public String subscribe() {
        try {
            // A null subscriptionInfo, as passed by the shorter constructors, is written by
            // Jackson as the JSON text null.
            client.processRequest(serverUrl, HttpMethod.POST, mapper.writeValueAsString(subscriptionInfo));
            ConsoleConnectionManager.flushClients();
            logger.info("HDIV_EE: Connected to remote console at: {}", serverUrl);
            errorLogged = false;
            return token;
        } catch (Throwable e) {
            logConnectionError(e);
        }
        return null;
    }

    @Override
    public String update(final ServerInfo serverInfo) {
        try {
            final String result = client.processRequest(serverUrl, HttpMethod.PUT, mapper.writeValueAsString(serverInfo));
            errorLogged = false;
            return result;
        } catch (Throwable e) {
            logConnectionError(e);
        }
        return null;
    }

    private void logConnectionError(Throwable e) {
        if (!errorLogged) {
            errorLogged = true;
            // A non-null cause gets a one-line message; otherwise the whole throwable is also
            // logged with its stack trace.
            final Exception cause = BaseClient.connectionError(e);
            if (cause != null) {
                logger.info("ServerFacade: The connection to console is refused or fails | URL: {} Msg {}", serverUrl, cause.getMessage());
            } else {
                logger.info("ServerFacade: The connection to console is refused or fails | URL: {}", serverUrl);
                logger.error("Exception:", e);
            }
        }
    }
}

package org.velriren.ee.commons.client;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Connection manager for Console HTTP clients
 */
public class ConsoleConnectionManager {
    /**
     * Token
     */
    private static String baseToken;
    /**
     * Security token
     */
    private static String token;

    /**
     * Client's cache
     */
    private static final Map<ClientType, HttpClient> clientCache = new HashMap<>(ClientType.values().length);

    public static void setBaseToken(String token) {
        ConsoleConnectionManager.baseToken = token;
    }

    public static String getBaseToken(){
        return baseToken;
    }

    /**
     * Set security token for connect to server.
     *
     * @param newToken new security token
     */
    public static void setToken(String newToken) {
        token = newToken;
    }

    /**
     * Process a request to an url
     *
     * @param clientType client type
     * @param url        url
     * @param method     http method
     * @param content    data to send
     * @return response
     * @throws IOException when the request fails
     */
    public static String processRequest(ClientType clientType, String url, HttpMethod method, String content)
            throws IOException {
        // Only the lookup is locked; the request itself runs on the shared client outside the
        // lock.
        return getClient(clientType).processRequest(url, method, content);
    }

    /**
     * Get or create a client
     *
     * @param clientType client type
     * @return client
     */
    private static HttpClient getClient(ClientType clientType) {
        // One client per type is shared by all callers. Creating it under the lock keeps two
        // callers from building separate clients.
        synchronized (clientCache) {
            HttpClient client = clientCache.get(clientType);
            if (client == null) {
                client = clientType.build();
                // The token is applied only once, at creation; a later setToken reaches this
                // client only through flushClients.
                client.setSecurityToken(token);
                clientCache.put(clientType, client);
            }
            return client;
        }
    }

    /**
     * Flush cached clients
     */
    public static void flushClients() {
        synchronized (clientCache) {
            for (HttpClient client : clientCache.values()) {
                // Re-applies the current token to every cached client before flushing the caching
                // ones.
                client.setSecurityToken(token);
                if (client instanceof ConsoleHttpClient) {
                    ConsoleHttpClient cachedClient = (ConsoleHttpClient) client;
                    cachedClient.flush();
                }
            }
        }
    }

    /**
     * Settings for create console clients
     */
    public enum ClientType {
        /**
         * No cache
         */
        NO_CACHE(false),

        /**
         * No cache with expanded timeout
         */
        NO_CACHE_EXPANDED(2, false),

        /**
         * Cache
         */
        DEFAULT(true),

        /**
         * Cache with expanded timeout
         */
        DEFAULT_EXPANDED(2, true);

        /**
         * Cache enabled
         */
        private final boolean cacheable;

        /**
         * Timeout to open an http connection or read the response
         */
        private final int timeoutMillis;

        /**
         * Constructor
         *
         * @param cacheable cache enabled
         */
        ClientType(boolean cacheable) {
            // A multiplier of 1 means the plain types use the configured console timeout
            // unchanged.
            this(1, cacheable);
        }

        /**
         * Constructor
         *
         * @param timeoutMultiplier multiplier
         * @param cacheable         cache enabled
         */
        ClientType(int timeoutMultiplier, boolean cacheable) {
            // Read once when the enum is initialised, so later config changes are not seen. A 5000
            // ms setting gives 10000 ms for the expanded types.
            this.timeoutMillis = timeoutMultiplier * ConfigProperty.CONSOLE_TIMEOUT.getIntValue();
            this.cacheable = cacheable;
        }

        /**
         * @return charset used to send and receive console messages
         */
        public Charset getCharset() {
            return HttpClient.charset;
        }

        /**
         * Create the console client
         *
         * @return client
         */
        public HttpClient build() {
            // Cacheable types get a ConsoleHttpClient; the others get a plain BaseClient.
            if (cacheable) {
                return new ConsoleHttpClient(HttpClient.charset, timeoutMillis);
            } else {
                return new BaseClient(HttpClient.charset, timeoutMillis);
            }
        }
    }
}

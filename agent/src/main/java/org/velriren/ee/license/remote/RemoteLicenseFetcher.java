/*
 * Gets a signed license over HTTP and caches the raw response on disk. fetchLicense tries a
 * console server if its URL property is set, then the licensing server for online licenses, and
 * last the cached copy in the temp dir. fetchFromServer builds a GET query from the context and
 * sends it through httpGet, which opens the connection with proxy settings. The reply goes to
 * parseLicense, and the response is saved when a license results. All configuration is read into
 * static constants when the class loads.
 */
package org.velriren.ee.license.remote;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

import libl.org.apache.commons.io.FileUtils;
import libl.org.apache.commons.io.IOUtils;
import libl.org.slf4j.Logger;
import libl.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.health.check.ConnectionFactory;
import org.velriren.ee.agent.core.health.check.HttpConnection;
import org.velriren.ee.agent.core.health.check.ProxySettings;
import org.velriren.ee.license.LicenseCheckContext;
import org.velriren.ee.license.pb.LicenseCheck;
import org.velriren.ee.license.pb.impl.LicenseDeserializer;
import org.velriren.ee.license.pb.impl.LicenseJsonMapper;
import org.velriren.ee.license.pb.impl.SignedLicense;

public class RemoteLicenseFetcher {

    /**
     * These values are read once at class initialization, so system properties set later have no
     * effect.
     */
    private static final String LICENSING_URL = System.getProperty("hdiv.licensing.url", "https://licensing.vendor.example/enterprise-license-admin");
    /**
     * The first property name wins; the second is read only when the first is unset.
     */
    private static final String CONSOLE_URL = getPropertyWithFallback("hdiv-console-url", "hdiv.console.url");
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");

    /**
     * Proxy config
     */
    private static final String PROXY_SERVER_KEY = "proxy.server";
    private static final String PROXY_PORT_KEY = "proxy.port";
    private static final String PROXY_USERNAME_KEY = "proxy.username";
    private static final String PROXY_PASSWORD_KEY = "proxy.password";

    private static final String PROXY_HOST = System.getProperty(PROXY_SERVER_KEY);
    /**
     * Integer.getInteger returns null when the property is missing or not a valid integer.
     */
    private static final Integer PROXY_PORT = Integer.getInteger(PROXY_PORT_KEY);
    private static final String PROXY_USERNAME = System.getProperty(PROXY_USERNAME_KEY);
    private static final String PROXY_PASSWORD = System.getProperty(PROXY_PASSWORD_KEY);

    private static final Logger LOG = LoggerFactory.getLogger(RemoteLicenseFetcher.class);

    private RemoteLicenseFetcher() {
    }

    /**
     * A null primary name is allowed and goes straight to the secondary property.
     */
    private static String getPropertyWithFallback(String primary, String secondary) {
        if (primary != null) {
            String value = System.getProperty(primary, null);
            if (value != null) {
                return value;
            }
        }

        return System.getProperty(secondary);
    }

    /**
     * Entry point for a manual run: it fetches from the licensing server with a fixed sample
     * context and prints the result as JSON, after LicenseCheck.setup() has run.
     */
    public static void main(String args[]) {
        LicenseCheckContext context = new LicenseCheckContext("1111111");
        context.setToken("TOKEN_PLACEHOLDER:1111111");

        SignedLicense s = fetchFromServer(LICENSING_URL, context);

        LicenseCheck.setup();
        System.out.println("REMOTE LICENSE:" + LicenseJsonMapper.getInstance().toJson(s));
    }

    public static SignedLicense fetchLicense(LicenseCheckContext context) {
        SignedLicense signedLicense = null;

        // fetchFromServer returns null instead of throwing, so a console failure falls through to
        // the next source.
        if (CONSOLE_URL != null) {
            LOG.debug("Reading license from console server.");
            signedLicense = fetchFromServer(CONSOLE_URL, context);
        }

        // The licensing server is asked only for online licenses.
        if (signedLicense == null && context.isOnlineLicense()) {
            LOG.debug("Reading license from licensing server.");
            signedLicense = fetchFromServer(LICENSING_URL, context);
            // Getting here with a console URL set means the console lookup gave nothing, hence the
            // warning.
            if (signedLicense != null && CONSOLE_URL != null) {
                LOG.error("Connected through licensing server, console may be down");
                System.err.println("Connected through licensing server, console may be down");
            }
        }

        String savedLicenseInfo = null;
        // The cached response is the last resort; the assignment in the condition reads the file
        // only when both servers gave nothing.
        if (signedLicense == null && (savedLicenseInfo = readSavedLicense(context)) != null) {
            try {
                signedLicense = parseLicense(savedLicenseInfo);
            } catch (Exception e) {
                System.err.println("Error reading license from temp folder. " + e);
            }
        }

        return signedLicense;
    }

    public static SignedLicense fetchFromServer(String serverUrl, LicenseCheckContext context) {
        String responseString = null;
        try {
            LOG.debug("Checking license:" + serverUrl);

            String licenseCheckReq = serverUrl + "/api/license/check";
            // Each context property adds &key=value with the key lowercased. Example: token T, 2
            // instances, online true and property Env=prod give
            // ?token=T&numInstances=2&onlineLicense=true&env=prod.
            String parameters = "?token=" + context.getToken() + "&numInstances=" + context.getNumInstances() + "&onlineLicense=" + context.isOnlineLicense();
            for (Map.Entry<String, String> e : context.getProperties().entrySet()) {
                parameters += "&" + e.getKey().toLowerCase() + "=" + e.getValue();
            }
            String req = licenseCheckReq + parameters;

            // This second URL is given to ProxySettings as the HTTP proxy URL; it repeats the same
            // query and adds the licensing API base in _url.
            String proxy = "http://proxy.vendor.example/proxy/uritemplate/check" + parameters + "&_url=" + LICENSING_URL + "/api/license/";
            responseString = httpGet(req, proxy);
        } catch (Exception ex) {
            System.err.println("Can`t fetch license from server: " + ex);
            LOG.debug("Can`t fetch license from server", ex);
            // Network failures give null so fetchLicense can try the next source.
            return null;
        }

        try {
            SignedLicense license = parseLicense(responseString);
            if (license != null) {
                // Only responses that parse into a license are cached, so a bad reply never
                // replaces a good cached copy.
                saveLicenseFile(context, responseString);
            }

            return license;
        } catch (Exception ex) {
            System.err.println("Can`t parse licensing server response: " + ex);
            LOG.debug("Can`t parse licensing server response", ex);
            return null;
        }
    }

    private static String httpGet(String url, String httpProxyUrl) {
        HttpConnection connection = null;

        try {
            connection = openConnection(url, httpProxyUrl);
            // A 3-second connect timeout and a 5-second read timeout limit how long each server
            // attempt can block.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod2("GET");
            connection.setHeader("Accept", "application/json");

            int responseCode = connection.getResponseCode2();

            // Any status other than 200, including other 2xx codes, becomes HttpStatusException,
            // so the catch below can add the code to the message.
            if (responseCode != 200) {
                throw new HttpStatusException(responseCode);
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined with no separator, which is enough because parseJsonMap splits only
            // on commas.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception ex) {
            final StringBuilder message = new StringBuilder("Can`t connect to licensing ");
            // query strings carry the license token, keep them out of the message
            if (connection != null) {
                // Once a connection exists its own URL is reported; before that, both candidate
                // URLs are listed.
                message.append(withoutQuery(connection.getUrl()));
            } else {
                message.append(withoutQuery(url)).append(" | ").append(withoutQuery(httpProxyUrl));
            }
            if (ex instanceof HttpStatusException) {
                message.append(" HTTP error code: ").append(((HttpStatusException) ex).getResponseCode());
            }
            // Every failure leaves as a RuntimeException, which fetchFromServer catches before
            // returning null.
            throw new RuntimeException(message.toString(), ex);
        } finally {
            if (connection != null) {
                // disconnect2 runs on both success and failure.
                connection.disconnect2();
            }
        }
    }

    /**
     * Example: a/b?token=x becomes a/b; a null url gives the string "null".
     */
    private static String withoutQuery(Object url) {
        String value = String.valueOf(url);
        int queryStart = value.indexOf('?');
        return queryStart < 0 ? value : value.substring(0, queryStart);
    }

    private static HttpConnection openConnection(String url, String httpProxyUrl) {
        // Host, port, user and password are null when their properties are unset and are passed to
        // the builder as they are.
        final ProxySettings.Builder builder = ProxySettings.builder().setType(Proxy.Type.HTTP).setHost(PROXY_HOST).setPort(PROXY_PORT)
                .setUser(PROXY_USERNAME).setPassword(PROXY_PASSWORD).setHttpProxyUrl(httpProxyUrl).applyTrustPolicy();

        return ConnectionFactory.INSTANCE.open(url, builder.build()).adapt(HttpConnection.class);
    }

    public static SignedLicense parseLicense(String responseString) {
        Map<String, String> info = parseJsonMap(responseString);

        // Only the info field is used; it holds the signed license as hex text.
        String licenseHex = info.get("info");

        if (licenseHex != null) {
            // Odd-length hex can't form whole bytes, so it is logged and null is returned.
            if (licenseHex.length() % 2 == 0) {
                return new LicenseDeserializer().deserialize(SignedLicense.class, hexToBytes(licenseHex));

            } else {
                LOG.error("Invalid response:" + licenseHex);
            }
        }

        return null;
    }

    /**
     * Each pair of hex characters becomes one byte, high nibble first: "1f" gives 1*16+15 = 31.
     */
    private static byte[] hexToBytes(String licenseHex) {
        int len = licenseHex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(licenseHex.charAt(i), 16) << 4) + Character.digit(licenseHex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Parses flat JSON without a library: the text is split on commas, quotes and braces are
     * stripped, and each piece is split on colons. Only pieces with exactly one colon become
     * entries. Example: {"info":"0a1b","ok":true} gives info=0a1b and ok=true, while a value
     * containing a colon splits into three parts and is skipped.
     */
    private static Map<String, String> parseJsonMap(String responseString) {

        // Obtain field-value pairs from JSON Object
        String[] jsonTokens = responseString.split(",");
        Map<String, String> jsonHash = new HashMap<String, String>();
        String[] jsonField;
        for (int i = 0; i < jsonTokens.length; i++) {
            jsonTokens[i] = jsonTokens[i].replace("\"", "");
            jsonTokens[i] = jsonTokens[i].replace("{", "");
            jsonTokens[i] = jsonTokens[i].replace("}", "");
            jsonField = jsonTokens[i].split(":");
            if (jsonField.length == 2) {
                jsonHash.put(jsonField[0].trim(), jsonField[1].trim());
            } else {
                LOG.debug("jsonHash ignored:'" + jsonTokens[i] + "' complete json response:'" + responseString + "'");
            }
        }
        return jsonHash;
    }

    private static void saveLicenseFile(LicenseCheckContext context, String responseString) {
        String productKey = context.getProductKey();
        try {
            // The cache file is the product key plus the license extension in the temp dir, the
            // same path readSavedLicense reads; write errors are reported, not thrown.
            FileUtils.writeStringToFile(new File(TEMP_DIR, productKey + ".hdiv"), responseString);
        } catch (IOException e) {
            System.err.println("Error writing remote license");
        }
    }

    private static String readSavedLicense(LicenseCheckContext context) {
        String productKey = context.getProductKey();
        File tempLicenseFile = new File(TEMP_DIR, productKey + ".hdiv");
        // A missing or unreadable file gives null, so fetchLicense then ends with no license.
        if (tempLicenseFile.exists()) {
            try {
                LOG.debug("Reading local downloaded license:" + productKey);
                return IOUtils.toString(new FileReader(tempLicenseFile));
            } catch (Exception e) {
                System.err.println("Error reading license from temp folder. " + e);
            }
        }

        return null;
    }

    /**
     * Carries the status code so the catch in httpGet can append it to the error message.
     */
    private static class HttpStatusException extends RuntimeException {

        private static final long serialVersionUID = -1991730115378454224L;

        private final int responseCode;

        HttpStatusException(final int responseCode) {
            super("Bad response code from licensing : " + responseCode);

            this.responseCode = responseCode;
        }

        int getResponseCode() {
            return responseCode;
        }
    }
}

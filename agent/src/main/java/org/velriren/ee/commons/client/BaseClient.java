package org.velriren.ee.commons.client;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.nio.charset.Charset;
import java.util.Date;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.health.check.ConnectionFactory;
import org.velriren.ee.agent.core.health.check.HttpConnection;
import org.velriren.ee.agent.core.health.check.ProxySettings;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.ThrowableUtils;
import org.velriren.ee.commons.app.Applications;

/**
 * Base class with the common functionality for send and receive data to http resources
 */
public class BaseClient implements HttpClient {

    /**
     * Http connection
     */
    HttpConnection connection;
    /**
     * Writter to send the contents of the request
     */
    private Writer writer;
    /**
     * Logging Writter wrapper
     */
    private LogWriter logWriter;
    /**
     * Charset used to send and receive contents
     */
    private final Charset contentCharset;
    /**
     * Timeout to read the response
     */
    private final int timeoutMillis;
    /**
     * Token used for security in the connection
     */
    private String securityToken;
    /**
     * Logger
     */
    static final Logger log = LoggerFactory.getLogger("HttpClient");
    /**
     * If the connection has failed
     */
    private boolean connectionFailed = false;
    /**
     * Time when was send the request starts for debugging calculations purposes
     */
    private long requestStartTime;
    /**
     * Flag used to disable the traces
     */
    private boolean tracesDisabled = false;

    /**
     * Default constructor
     */
    public BaseClient() {
        // Default read timeout is 2000 ms, which makes the connect timeout 666 ms.
        this(HttpClient.charset, 2 * 1000);
    }

    /**
     * Constructor
     * @param charset charset used
     * @param timeoutMillis timeout
     */
    protected BaseClient(Charset charset, int timeoutMillis) {
        this.contentCharset = charset;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void disableTraces() {
        tracesDisabled = true;
    }

    @Override
    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    /**
     * Open a connection to the url
     *
     * @param url Url to open
     * @param method method
     * @param token security key
     * @return connection
     * @throws ProtocolException error
     */
    protected HttpConnection openConnection(String url, HttpMethod method, String token) throws ProtocolException {
        HttpConnection connection =
								ConnectionFactory.INSTANCE.
			        											open(url, 
			        															ProxySettings.
			        																builder().applyTrustPolicy()
			        																	.build()).
			        							adapt(HttpConnection.class);

        connection.setDoOutput(true);
        // Charset.toString gives the canonical name, e.g. "UTF-8".
        connection.setHeader("Accept-Charset", contentCharset.toString());
        connection.setRequestMethod2(method.name());

        if(method.supportsPayload()){
            connection.setHeader("Content-Type", "application/json;charset=" + contentCharset);
        }

        // The token header is sent only when a security token was set before connecting.
        if (token != null) {
            connection.setHeader("X-hdiv-console-services-token", token);
        }

        return connection;
    }

    protected String readResponse() throws IOException {
        String result = IOUtils.toString(connection.getInputStream(), "UTF-8");

        // logWriter exists only when debug was on at connect time and the method carries a
        // payload. captured is filled only while trace is on; otherwise only the length counter
        // grows.
        if (isDebugEnabled()) {
            if (logWriter != null) {
                if (isTraceEnabled()) {
                    logTrace(logWriter.captured.toString());
                }else{
                    logDebug("Msg Len:" + logWriter.byteCount);
                }
            }

            logDebug("  Response: " + result + " Time:" + (System.currentTimeMillis() - requestStartTime));
        }

        return result;
    }

    /**
     * Release resources opened.
     */
    protected void disconnect() {
        // Both fields are reset to null so the next connect passes its "Already connected" check.
        // Errors are logged, not thrown, because this runs from a finally block.
        try {
            logWriter = null;
            if (connection != null) {
                connection.disconnect2();
                connection = null;
            }

            if (writer != null) {
                writer.close();
                writer = null;
            }
        }
        catch (Exception exc) {
            log.warn("Error closing http client", exc);
        }
    }

    protected void connect(String url, HttpMethod method) throws IOException {
        // An instance holds one connection at a time, so requests on the same instance must not
        // overlap.
        if (connection != null) {
            throw new IllegalStateException("Already connected");
        }
        connection = openConnection(url, method, securityToken);

        // Sets the timeout in milliseconds to a specified timeout value
        // A non-zero value specifies the timeout when establishing the connection to the resource
        connection.setConnectTimeout((int) (timeoutMillis / 3d));

        // Sets the read timeout to a specified timeout, in milliseconds. A non-zero value specifies the timeout when
        // reading from connection input stream when a connection is established to a resource.
        connection.setReadTimeout(timeoutMillis);

        if (isDebugEnabled()) {
            StringBuilder buff = new StringBuilder(128);
            buff.append("Req Ad:").append(url).append('/').append(method);
            logDebug(buff.toString());
            requestStartTime = System.currentTimeMillis();
        }

        // Only payload methods get a writer; for the others writer stays null and sendRequest
        // never touches it.
        if(method.supportsPayload()) {
            OutputStream os = connection.getOutputStream();
            writer = new OutputStreamWriter(os, this.contentCharset);

            if (isDebugEnabled()) {
                // LogWriter sits under the BufferedWriter, so it sees text in buffered chunks as
                // they are flushed, not per write call.
                logWriter = new LogWriter(writer);
                writer = logWriter;
            }

            writer = new BufferedWriter(writer);
        }
    }

    protected boolean isDebugEnabled(){
        return log.isDebugEnabled();
    }

    protected void logDebug(String msg){
        log.debug(msg);
    }

    protected boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    protected void logTrace(String msg) {
        log.trace(msg);
    }

    /**
     * @param urlStr Url to which the request is send
     * @param method http method used
     * @param data data to send
     * @throws IOException when there's a connection error or response code is out of range.
     */
    protected void sendRequest(String urlStr, HttpMethod method, final String data) throws IOException {
        connect(urlStr, method);

        if(method.supportsPayload()) {
            if (data != null) {
                writer.write(data);
                writer.flush();
            }
        }

        // Codes of 400 and above become an IOException carrying the error body. A 202 becomes
        // UnsupportedOperationException, which processRequest does not catch, so connectionFailed
        // and consoleComms keep their previous values.
        if (connection.getResponseCode2() >= 400) {
            throw new IOException("Error -" + connection.getResponseCode2() + "- while sending to:" + urlStr
                    + describeConnection(connection)
                    + " content:" + data + "." +
                    "Response is: " + IOUtils.toString(connection.getErrorStream2(), "UTF-8"));
        }

        if (connection.getResponseCode2() == 202) {
            throw new UnsupportedOperationException("not ready");
        }
    }

    private String describeConnection(HttpConnection conn) {
        StringBuilder sb = new StringBuilder();

        try {
            // Any failure below, such as a host not bound to a local interface, is swallowed and
            // leaves only what was appended so far.
            InetAddress address = InetAddress.getByName(conn.getUrl().getHost());
            sb.append(" ip: ").append(address);
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
            byte[] mac = networkInterface.getHardwareAddress();
            sb.append(" MAC: ");
            for (int i = 0; i < mac.length; i++) {
                // Each byte becomes two hex digits joined by dashes, e.g. bytes 0x0A,0x1B give
                // "0A-1B".
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
        } catch (Throwable e) {
            // the description is only informational, failures are ignored
        }

        return sb.toString();
    }

    /**
     * Process a request to an url
     *
     * @param urlStr     url
     * @param method     http method
     * @param data       data to send
     * @return response
     * @throws IOException when there's a connection error or response code is out of range.
     */
    @Override
    public String processRequest(String urlStr, HttpMethod method, String data) throws IOException {
        // A success clears connectionFailed and records console reachability. The first failure is
        // logged at error level and the original exception is rethrown. Later consecutive failures
        // log only at debug and throw a new exception without a cause, which stays a
        // ConnectException when one is found in the chain.
        String result = null;
        try {
            sendRequest(urlStr, method, data);
            result = readResponse();
            connectionFailed = false;
            Applications.consoleComms = true;
            Applications.consoleCommsDate = new Date();
        }
        catch (IOException e) {
            Applications.consoleComms = false;
            if(connectionFailed){
                if(!tracesDisabled) {
                    logDebug("Error connecting to the console on url: " + urlStr);
                }
                if (connectionError(e) != null) {
                    throw new ConnectException("Error processing request: " + urlStr);
                } else {
                    throw new IOException("Error processing request: " + urlStr);
                }
            }else{
                connectionFailed = true;
                Exception ce = connectionError(e);
                if(!tracesDisabled) {
                    if (ce != null) {
                        log.error("Error connecting to the console on url: " + urlStr + " Msg:" + ce.getMessage());
                    } else {
                        log.error("Error connecting to the console on url: " + urlStr, e);
                    }
                }
            }

            throw e;
        }
        finally {
            // Always releases the connection, so the next call can connect again.
            disconnect();
        }
        return result;
    }

    /**
     * A null return means ThrowableUtils.is found no ConnectException for e.
     */
    public static ConnectException connectionError(Throwable e) {
        return ThrowableUtils.findCause(e, ConnectException.class);
    }

    protected HttpConnection getConnection() {
        return connection;
    }

    /**
     * This is an inner class, so it reads the outer logger's level on every write.
     */
    public class LogWriter extends Writer {
        private final Writer target;

        private final StringBuilder captured = new StringBuilder();
        
        private long byteCount;

        public LogWriter(Writer target) {
            this.target = target;
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            // The trace level is checked per call, so if the level changes mid-request, captured
            // and byteCount each hold only part of the body. byteCount counts chars, not encoded
            // bytes.
            if(isTraceEnabled()) {
                captured.append(new String(cbuf, off, len));
            }else{
                byteCount += len;
            }
            target.write(cbuf, off, len);
        }

        @Override
        public void flush() throws IOException {
            target.flush();
        }

        @Override
        public void close() throws IOException {
            target.close();
        }
    }
}

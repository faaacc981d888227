/*
 * Stands in for URL constructors and for opening connections on a URL. Each init overload builds
 * the URL through the matching sinit method. If a tainted-object store exists on the thread, the
 * new URL is tainted when any of its string or URL arguments is tainted; the int port and the
 * URLStreamHandler are not passed as inputs. openConnection and openStream first pass the URL
 * through sampleTaintedCallback under SSRF. They then call the real method on what that returns,
 * so the check runs before any connection is opened.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**
 * Propagates the taint to the {@link URL} and make sure it is not tainted when building HTTP connections or just access.
 *
 */
public class URLAspect extends DataFlowTools {

    public static URL init(String spec) throws MalformedURLException {
        // A MalformedURLException from construction propagates before any taint work happens.
        URL returnValue = sinit(spec);
        return InternalMethods.taintIfAnyTainted(returnValue, spec);
    }

    public static URL init(String protocol, String host, int port, String file) throws MalformedURLException {
        URL returnValue = sinit(protocol, host, port, file);
        return InternalMethods.taintIfAnyTainted(returnValue, protocol, host, file);
    }

    public static URL init(String protocol, String host, int port, String file, URLStreamHandler handler)
            throws MalformedURLException {
        URL returnValue = sinit(protocol, host, port, file, handler);
        return InternalMethods.taintIfAnyTainted(returnValue, protocol, host, file);
    }

    public static URL init(String protocol, String host, String file) throws MalformedURLException {
        URL returnValue = sinit(protocol, host, file);
        return InternalMethods.taintIfAnyTainted(returnValue, protocol, host, file);
    }

    public static URL init(URL context, String spec) throws MalformedURLException {
        URL returnValue = sinit(context, spec);
        // The context URL counts as an input, so a URL resolved against a tainted base is tainted
        // even when spec is not.
        return InternalMethods.taintIfAnyTainted(returnValue, context, spec);
    }

    public static URL init(URL context, String spec, URLStreamHandler handler) throws MalformedURLException {
        URL returnValue = sinit(context, spec, handler);
        return InternalMethods.taintIfAnyTainted(returnValue, context, spec);
    }

    /*
     * Static replacements for the URL constructors.
     */
    public static URL sinit(String spec) throws MalformedURLException {
        // Each sinit only calls the matching constructor, so the init overloads can build the URL
        // first and taint it afterwards.
        return new URL(spec);
    }

    public static URL sinit(String protocol, String host, int port, String file) throws MalformedURLException {
        return new URL(protocol, host, port, file);
    }

    public static URL sinit(String protocol, String host, int port, String file, URLStreamHandler handler)
            throws MalformedURLException {
        return new URL(protocol, host, port, file, handler);
    }

    public static URL sinit(String protocol, String host, String file) throws MalformedURLException {
        return new URL(protocol, host, file);
    }

    public static URL sinit(URL context, String spec) throws MalformedURLException {
        return new URL(context, spec);
    }

    public static URL sinit(URL context, String spec, URLStreamHandler handler) throws MalformedURLException {
        return new URL(context, spec, handler);
    }

    static class InternalMethods {

        /**
         * Always returns returnValue itself; when no store exists on the thread, it comes back
         * untainted.
         */
        static URL taintIfAnyTainted(URL returnValue, Object... args) {
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
            if (taintedObjects != null) {
                taintedObjects.taintIfAnyoneIsTainted(returnValue, args);
            }
            return returnValue;
        }
    }

    public static URLConnection openConnection(URL instance) throws IOException {
        // The URL returned by sampleTaintedCallback is the one opened, not instance directly.
        return sampleTaintedCallback(VulnerabilityType.SSRF, instance).openConnection();
    }

    public static URLConnection openConnection(URL instance, Proxy arg) throws IOException {
        return sampleTaintedCallback(VulnerabilityType.SSRF, instance).openConnection(arg);
    }

    public static InputStream openStream(URL instance) throws IOException {
        return sampleTaintedCallback(VulnerabilityType.SSRF, instance).openStream();
    }
}

/*
 * Wraps java.net.URI construction so that a URI built from tainted strings is itself marked
 * tainted. Each init overload first builds the URI through the matching sinit, which does nothing
 * but call the URI constructor, and only then records taint. The single-string init and create
 * copy taint from that one string. The multi-component forms instead mark the URI if any component
 * is tainted. Because construction comes first, a constructor exception ends the call before the
 * taint registry is touched. Components are treated as whole objects, and no position in the URI
 * text is traced back to a component.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

import java.net.URI;
import java.net.URISyntaxException;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;

public class URIAspect extends CharSequenceTools {

    /**
     * The whole URI takes the string's taint with Range.UNKNOWN, since character positions do not
     * carry over to a URI.
     */
    public static URI init(String str) throws URISyntaxException {
        return taintWith(sinit(str), str, new Range[]{Range.UNKNOWN});
    }

    /**
     * The URI is tainted if any component is tainted. A URISyntaxException from construction
     * leaves nothing tainted.
     */
    public static URI init(String scheme, String schemeSpecificPart, String fragment) throws URISyntaxException {
        URI uri = sinit(scheme, schemeSpecificPart, fragment);
        // With a null registry, no taint is recorded and the URI is returned exactly as built.
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            // Components are passed in constructor order, and null ones are included as they are,
            // such as an absent fragment.
            taintedObjects.taintIfAnyoneIsTainted(uri, new Object[]{scheme, schemeSpecificPart, fragment});
        }
        return uri;
    }

    public static URI init(String scheme, String host, String path, String fragment) throws URISyntaxException {
        URI uri = sinit(scheme, host, path, fragment);
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            taintedObjects.taintIfAnyoneIsTainted(uri, new Object[]{scheme, host, path, fragment});
        }
        return uri;
    }

    public static URI init(String scheme, String authority, String path, String query, String fragment) throws URISyntaxException {
        URI uri = sinit(scheme, authority, path, query, fragment);
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            taintedObjects.taintIfAnyoneIsTainted(uri, new Object[]{scheme, authority, path, query, fragment});
        }
        return uri;
    }

    /**
     * Only the String components are checked; the int port carries no taint.
     */
    public static URI init(String scheme, String userInfo, String host, int port, String path, String query, String fragment) throws URISyntaxException {
        URI uri = sinit(scheme, userInfo, host, port, path, query, fragment);
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            taintedObjects.taintIfAnyoneIsTainted(uri, new Object[]{scheme, userInfo, host, path, query, fragment});
        }
        return uri;
    }

    /**
     * Plain constructors, kept apart from the tainting overloads.
     */
    public static URI sinit(String str) throws URISyntaxException {
        // Throws URISyntaxException for a string that URI cannot parse, so init(String) records no
        // taint in that case.
        return new URI(str);
    }

    public static URI sinit(String scheme, String schemeSpecificPart, String fragment) throws URISyntaxException {
        return new URI(scheme, schemeSpecificPart, fragment);
    }

    public static URI sinit(String scheme, String host, String path, String fragment) throws URISyntaxException {
        return new URI(scheme, host, path, fragment);
    }

    public static URI sinit(String scheme, String authority, String path, String query, String fragment) throws URISyntaxException {
        return new URI(scheme, authority, path, query, fragment);
    }

    public static URI sinit(String scheme, String userInfo, String host, int port, String path, String query, String fragment) throws URISyntaxException {
        // In the URI constructor, a port of -1 means the port is undefined.
        return new URI(scheme, userInfo, host, port, path, query, fragment);
    }

    /**
     * URI.create throws IllegalArgumentException on bad input, before any taint is recorded.
     */
    public static URI create(String str) {
        return taintWith(URI.create(str), str, new Range[]{Range.UNKNOWN});
    }
}

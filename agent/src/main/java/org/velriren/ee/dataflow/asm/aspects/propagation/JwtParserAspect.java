package org.velriren.ee.dataflow.asm.aspects.propagation;

import java.util.Map;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;

/**
 * A JWT header built inside DefaultJwtParser.parse(jwt) takes the taint of jwt: the header and
 * each of its text values are tainted over their whole length (they come out of a Base64 part).
 */
public class JwtParserAspect extends DataFlowTools {

    public static Object init(Object header, String jwt) {
        final TaintedObjects to = ContextHolder.getTaintedObjects();
        final TaintedObject source = to != null && header != null ? to.get(jwt) : null;
        if (source != null) {
            to.taintIfInputIsTainted(source, header, true, Range.UNKNOWN);
            if (header instanceof Map) {
                for (Object value : ((Map<?, ?>) header).values()) {
                    if (value instanceof CharSequence && ((CharSequence) value).length() != 0) {
                        to.taintIfInputIsTainted(source, value, true, new Range(0, ((CharSequence) value).length()));
                    }
                }
            }
        }
        return header;
    }
}

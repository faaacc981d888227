package org.velriren.ee.dataflow.asm.aspects.propagation;

import java.util.Map;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;

/**
 * ColdFusion HTMLTools.parseQueryString: the names and values parsed out of a tainted query string
 * are tainted from it, each over its whole length (they are decoded, so offsets do not carry over).
 */
public class HtmlToolsAspect extends DataFlowTools {
    public static final String INTERNAL_NAME = HtmlToolsAspect.class.getName().replace(".", "/");

    public static Map parseQueryString(String query, Map result) {
        final TaintedObjects to = ContextHolder.getTaintedObjects();
        final TaintedObject source = to != null && result != null ? to.get(query) : null;
        if (source != null) {
            for (Object e : result.entrySet()) {
                final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
                taintWhole(to, source, entry.getKey());
                final Object value = entry.getValue();
                if (value instanceof Object[]) {
                    for (Object item : (Object[]) value) {
                        taintWhole(to, source, item);
                    }
                } else {
                    taintWhole(to, source, value);
                }
            }
        }
        return result;
    }

    private static void taintWhole(TaintedObjects to, TaintedObject source, Object value) {
        if (value instanceof CharSequence && ((CharSequence) value).length() != 0) {
            to.taintIfInputIsTainted(source, value, true, new Range(0, ((CharSequence) value).length()));
        }
    }
}

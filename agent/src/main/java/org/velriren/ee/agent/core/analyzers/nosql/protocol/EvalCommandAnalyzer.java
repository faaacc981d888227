/*
 * Checks a $eval command by gathering the script value and all argument values into one list, then
 * looking each one up among tainted objects that originate from the request.
 */
package org.velriren.ee.agent.core.analyzers.nosql.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.velriren.ee.agent.core.analyzers.nosql.TaintUtils;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;

/**
 * Analyze eval command document.
 */
public class EvalCommandAnalyzer implements TypedAnalyzer<Map<String, Object>> {

    private static final String EVAL_KEY = "$eval";
    private static final String ARGS_KEY = "args";

    @Override
    public List<TaintedObject<?>> findTaintedObjects(Map<String, Object> command, TaintedObjects taintedObjects) {
        final List<Object> payload = new ArrayList<Object>();

        // $eval
        payload.add(command.get(EVAL_KEY));
        // args
        final List<Object> args = (List<Object>) command.get(ARGS_KEY);
        // Without args only the script is checked. For example, {$eval: s, args: [a, b]} produces
        // the list [s, a, b].
        if (args != null) {
            payload.addAll(args);
        }

        // Findings from several values are merged, so a repeated tainted object appears once.
        return TaintUtils.collectDeeplyTainted(payload, taintedObjects);
    }
}

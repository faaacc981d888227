package org.velriren.ee.dataflow.asm.aspects.propagation;

import java.lang.reflect.Constructor;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.dataflow.api.SubRange;
import org.velriren.ee.dataflow.util.DataFlowUtil;

/**
 * {@code Aspect} which propagates taint information on constructor invocations.
 */
public class ConstructorAspect extends DataFlowTools {

    /**
     * Propagates the taint of a {@code String} argument to a newly constructed {@code String} and returns the
     * constructed object.
     *
     * @param constructor the invoked constructor
     * @param args the arguments used for this concrete instantiation
     * @param target the constructed object
     * @return the constructed object
     */
    public static Object newInstance(Constructor<?> constructor, Object[] args, Object target) {
        try {
            // Only the single String argument case, as in new String(String), is handled. Every
            // other constructor result passes through untouched.
            if (args == null || args.length != 1 || !(target instanceof String)
                    || !(args[0] instanceof String)
            ) {
                return target;
            }
            String orig = (String) args[0];
            TaintedObjects to = ContextHolder.getTaintedObjects();
            if (to != null) {
                String starget = (String) target;
                // The copy receives one SubRange spanning the full length of the original. orig is
                // non-null here because it passed the instanceof check.
                taintSequence(starget, orig, false,/*determineRangesByValue*/
                        new Range[]{new SubRange(0, String.valueOf(orig).length(), 0)});
            }
            return target;
        }
        catch (IllegalArgumentException ex) {
            // Only IllegalArgumentException is intercepted. Any other exception propagates as is.
            throw DataFlowUtil.removeHdivTracesFromStack(ex);
        }
    }

}

package org.velriren.ee.dataflow.asm.aspects.source;

import java.util.Map;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**.
 * <p>
 * Own name tainting advices for HttpServletRequest related methods.
 * </p>
 */
public class JAXRSHttpServletRequestAspect extends DataFlowTools {

    /**.
     * <p>
     * Taints the whole parameter map (name is not relevant here) of a request object.
     * </p>
     *
     * @param parameters
     *            the parameter map
     */
    public static void getParameter(final Object parameters) {
        // The argument is cast to a raw Map, and anything else fails with ClassCastException.
        // Every value in it is tainted with the PARAMETER origin.
        taintValueMap((Map) parameters, VulnerabilityOriginType.PARAMETER);
    }

    /**.
     * <p>
     * Taints the whole parameter map (name is not relevant here) of a request object.
     * </p>
     *
     * @param parameters
     *            request parameter map
     */
    public static void getPathParameter(final Object parameters) {
        // Same map handling as getParameter, differing only in the PATH_VARIABLE origin.
        taintValueMap((Map) parameters, VulnerabilityOriginType.PATH_VARIABLE);
    }
}

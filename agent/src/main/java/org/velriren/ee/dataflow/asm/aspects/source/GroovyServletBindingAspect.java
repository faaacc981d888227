package org.velriren.ee.dataflow.asm.aspects.source;

import org.velriren.ee.commons.app.ContextHolder;

/**.
 * <p>
 * Interception of GroovyServletBinding.
 * </p>
 */
public class GroovyServletBindingAspect {

    /**.
     * <p>
     * Own include advice that sets view to the runtime environment.
     * </p>
     *
     * @param viewName
     *            view name
     */
    public static void include(final String viewName) {
        // Both include and forward record the target view name on the current data-flow context in
        // the same way.
        ContextHolder.getLocalDataFlow().setViewName(viewName);
    }

    /**.
     * <p>
     * Own forward advice that sets view to the runtime environment.
     * </p>
     *
     * @param viewName
     *            view name
     */
    public static void forward(final String viewName) {
        ContextHolder.getLocalDataFlow().setViewName(viewName);
    }
}

package org.velriren.ee.dataflow.asm.aspects.source;

/**.
 * <p>
 * Own name tainting advices for HttpServletRequest related methods.
 * </p>
 */
public class HttpServletRequestAspect extends ServletRequestAspect {

}

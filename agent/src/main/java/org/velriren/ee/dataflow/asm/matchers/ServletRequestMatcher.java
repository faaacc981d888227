/*
 * Sends request accessor calls, matched by name on any owner, to the ServletRequestAspect methods
 * of the same name, with the receiver put in front as Object. getCookies gets a fixed descriptor
 * and a cast of its result.
 */
package org.velriren.ee.dataflow.asm.matchers;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;
import org.velriren.ee.dataflow.asm.aspects.source.ServletRequestAspect;

/**
 * Matches the parameter, header, cookie and other request accessors, calling
 * ServletRequestAspect with the request inserted as first argument.
 */
public class ServletRequestMatcher extends MethodMatcher {

    private static final String SERVLET_REQUEST_NAME = internalName(ServletRequestAspect.class);

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        if (DataFlowTools.equalsAny(name, "getParameter", "getParameterValues", "getContentType", "getHeader", "getHeaderNames", "getParameterNames",
                "getQueryString", "getRequestURI", "getHeaders", "setAttribute", "getParameterMap", "getPathInfo")) {
            // getParameter's (String)String, for example, becomes (Object, String)String.
            return matchDescriptor(context, SERVLET_REQUEST_NAME, name, owner, RECEIVER_DESC, desc, isInterface);
        } else if (DataFlowTools.equalsAny(name, "getCookies")) {
            // getCookies uses (Object)Object[] whatever the call's own descriptor is.
            boolean match = match(context, SERVLET_REQUEST_NAME, name, owner, desc, "(Ljava/lang/Object;)[Ljava/lang/Object;", isInterface);
            if (match) {
                // The aspect returns Object[], so this cast restores the Cookie[] type that
                // following code uses; a failed match emits nothing and returns false.
                context.visitor.visitTypeInsn(Opcodes.CHECKCAST, "[Ljavax/servlet/http/Cookie;");
                return true;
            }
        }
        return false;
    }
}

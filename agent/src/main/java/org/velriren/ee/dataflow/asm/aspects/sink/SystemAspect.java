/*
 * Redirects getting and setting the security manager to a SecurityManagerExt service when the
 * service registry provides one. Otherwise it falls back to the System methods.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import org.velriren.ee.commons.agent.services.SecurityManagerExt;
import org.velriren.ee.commons.app.ServiceRegistryFactory;

public class SystemAspect {

    public static void setSecurityManager(SecurityManager s) {
        // The service is looked up on every call, so a service registered later takes effect for
        // later calls.
        SecurityManagerExt securityManagerExt = ServiceRegistryFactory.get(SecurityManagerExt.class);
        if (securityManagerExt != null) {
            securityManagerExt.setSecurityManager(s);
        } else {
            System.setSecurityManager(s);
        }
    }

    public static SecurityManager getSecurityManager() {
        SecurityManagerExt securityManagerExt = ServiceRegistryFactory.get(SecurityManagerExt.class);
        if (securityManagerExt != null) {
            return securityManagerExt.getSecurityManager();
        } else {
            return System.getSecurityManager();
        }
    }

}

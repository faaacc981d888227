/*
 * Declares, on top of ConsoleFacade, a subscription that yields SecurityThreats for an
 * application, registration of a Runnable callback, a string-consumer combinator, and a lookup of
 * vulnerable dependencies for an artifact under a policy id.
 */
package org.velriren.ee.commons.app.services;

import java.io.IOException;
import java.util.List;

import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.threat.VulnerableDependency;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.SecurityThreats;

public interface SecurityThreatsFacade extends ConsoleFacade {

    /**
     * Deprecated; the overload taking an Application replaces it.
     */
    @Deprecated
    SecurityThreats subscribe(String hdivContext);

    SecurityThreats subscribe(Application app);


    void registerSubmissionCallback(Runnable r);

    /**
     * Takes and returns a Consumer of strings; the returned consumer's behaviour is left to
     * implementations.
     */
    Consumer<String> andThen(Consumer<String> host);

    /**
     * Lookup failures reach the caller as IOException.
     */
    List<VulnerableDependency> findVulnerableDependencies(Artifact d, String filterNonBlockingVulnsPolicyId) throws IOException;
}

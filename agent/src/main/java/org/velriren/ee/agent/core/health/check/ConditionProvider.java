/*
 * Contract for choosing the Trustable condition that applies to a given host.
 */
package org.velriren.ee.agent.core.health.check;

public interface ConditionProvider {

    Trustable evaluate(HostInfo info);

}

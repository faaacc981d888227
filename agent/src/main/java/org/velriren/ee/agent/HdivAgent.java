/*
 * Supplies the JVM agent premain entry point, handing the Instrumentation straight to
 * AgentStarter.start.
 */
package org.velriren.ee.agent;

import java.lang.instrument.Instrumentation;

import org.velriren.ee.agent.core.analyzers.AgentStarter;

public class HdivAgent {
  public static void premain(String agentArgs, Instrumentation instrumentation) {
    AgentStarter.start(instrumentation);
  }
}

/*
 * Function that captures a server type and the visited class's internal name, and on apply wraps
 * the given ClassVisitor through AgentTransformer.wrapWithServerFilter with those two values.
 */
package org.velriren.ee.agent.core.classloader;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.commons.app.ServerType;
import org.velriren.ee.commons.function.Function;

final class ServerTypeFunction implements Function {

  private final ServerType type;
  private final String owner;

  private ServerTypeFunction(ServerType type, String owner) {
    this.type = type;
    this.owner = owner;
  }

  @Override
  public Object apply(Object cv) {
    return AgentTransformer.wrapWithServerFilter(type, owner, (ClassVisitor) cv);
  }

  public static Function create(ServerType type, String owner) {
    return new ServerTypeFunction(type, owner);
  }
}

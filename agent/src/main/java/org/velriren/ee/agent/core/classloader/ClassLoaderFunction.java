/*
 * Adapts a ServerHook to the untyped Function interface: apply casts its argument to ClassLoader
 * and returns whatever the hook's attach returns for it.
 */
package org.velriren.ee.agent.core.classloader;

import org.velriren.ee.commons.function.Function;

final class ClassLoaderFunction implements Function {

  private final AgentTransformer.ServerHook hooks;

  private ClassLoaderFunction(AgentTransformer.ServerHook hooks) {
    this.hooks = hooks;
  }

  @Override
  public Object apply(Object loader) {
    return hooks.attach((ClassLoader) loader);
  }

  public static Function create(AgentTransformer.ServerHook hooks) {
    return new ClassLoaderFunction(hooks);
  }
}

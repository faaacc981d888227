/*
 * Stateless singleton Function that wraps its ClassVisitor argument in a LoadClassVisitor, so the
 * visited class's loadClass methods get instrumented.
 */
package org.velriren.ee.agent.core.classloader;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.commons.function.Function;

final class ClassVisitorFunction implements Function {

  private static final ClassVisitorFunction INSTANCE = new ClassVisitorFunction();

  private ClassVisitorFunction() {}

  @Override
  public Object apply(Object cv) {
    return new LoadClassVisitor((ClassVisitor) cv);
  }

  public static Function getInstance() {
    return INSTANCE;
  }
}

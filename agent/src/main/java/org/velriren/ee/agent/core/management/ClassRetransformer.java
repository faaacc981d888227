/*
 * Contract for registering class visitor factories and for asking that an already loaded class be
 * transformed again, which may throw UnmodifiableClassException.
 */
package org.velriren.ee.agent.core.management;

import java.lang.instrument.UnmodifiableClassException;

import org.velriren.ee.agent.core.analyzers.instrument2.ClassVisitorFactory;

public interface ClassRetransformer {

    void registerTransformer(ClassVisitorFactory transformer);

    void retransformClass(Class<?> clazz) throws UnmodifiableClassException;

}

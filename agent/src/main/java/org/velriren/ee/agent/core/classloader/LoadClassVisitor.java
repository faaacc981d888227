package org.velriren.ee.agent.core.classloader;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

/** Instruments the loadClass methods of a class loader class. */
public class LoadClassVisitor extends ClassVisitor {
  /**
   * Creates a LoadClassVisitor instance.
   *
   * @param cv the target ClassVisitor implementation
   */
  public LoadClassVisitor(ClassVisitor cv) {
    super(DataflowProxy.API, cv);
  }

  /**
   * Hooks loadClass(String) and loadClass(String, boolean).
   *
   * @param access the method's access flags
   * @param name the method's name
   * @param descriptor the method's descriptor
   * @param signature the method's signature
   * @param exceptions the internal names of the method's possible exceptions
   * @return the target MethodVisitor, which will receive the method data
   */
  @Override
  public MethodVisitor visitMethod(
      int access, String name, String descriptor, String signature, String[] exceptions) {

    // The delegate's visitor is taken first, so methods that don't match pass through unchanged.
    MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

    // Matches only loadClass(String) and loadClass(String, boolean) returning Class; other
    // overloads are not hooked.
    if ("loadClass".equals(name)
        && ("(Ljava/lang/String;Z)Ljava/lang/Class;".equals(descriptor)
            || "(Ljava/lang/String;)Ljava/lang/Class;".equals(descriptor))) {
      // Calls AgentTransformer.LoadClassHook on method entry, with ClassLoader and String as the
      // callback argument types.
      return new CallbackAdviceAdapter(
              mv,
              access,
              name,
              descriptor,
              AgentTransformer.LoadClassHook.class,
              ClassLoader.class,
              String.class)
          .setCallbackPhase(CallbackAdviceAdapter.CallbackPhase.ON_ENTER)
          .setOperand(CallbackAdviceAdapter.CallbackOperand.BOTH);
    }

    return mv;
  }
}

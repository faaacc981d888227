package org.velriren.ee.dataflow.asm.matchers;

import lib.org.objectweb.asm.Handle;
import lib.org.objectweb.asm.MethodVisitor;

/**
 * JDK 9+ StringConcatFactory support.
 * String concatenation compiled to an invokedynamic through StringConcatFactory is intercepted here by rewriting the
 * bootstrap handle of makeConcatWithConstants/makeConcat to point at our aspect.
 */
public class ConcatBootstrapRewriter {

	/**
	 * Aspect class that receives the bootstrap. It must declare static methods with the same names
	 * and descriptors as the StringConcatFactory bootstraps it replaces.
	 */
	private static final String concatAspectClass = "org/velriren/ee/dataflow/jdk9/asm/aspects/propagation/StringConcatFactoryAspect";

	/**
	 * If bsm is StringConcatFactory.makeConcatWithConstants/makeConcat, emits the invokedynamic with our aspect's
	 * bootstrap method instead, keeping the recipe and args untouched.
	 */
	public static boolean redirectConcatBootstrap(MethodVisitor visitor, String name, String desc, Handle bsm,
			Object... bsmArgs) {

		// java.lang.invoke.StringConcatFactory
		if (!"java/lang/invoke/StringConcatFactory".equals(bsm.getOwner())) {
			// Any other bootstrap owner is left alone. False means nothing was emitted and the
			// caller still has to emit the original instruction.
			return false;
		}

		// makeConcatWithConstants or makeConcat
		if ("makeConcatWithConstants".equals(name) || "makeConcat".equals(name)) {
			// Tag, name, descriptor and interface flag are copied from the original handle, so
			// only the owner class changes.
			Handle mirrored = new Handle(bsm.getTag(), concatAspectClass, bsm.getName(), bsm.getDesc(),
					bsm.isInterface());
			visitor.visitInvokeDynamicInsn(name, desc, mirrored, bsmArgs);
			return true;
		}
		return false;
	}
}

/*
 * Adapts a transformation function to the JVM's ClassFileTransformer hook. Each class-load
 * callback is wrapped in a TransformContext that holds only the loader, the class name and the
 * original bytes, and the function's result becomes the new class bytes. Any Throwable, Errors
 * included, is logged with the class name and turned into null, which the instrumentation API
 * treats as leaving the class unchanged.
 */
package org.velriren.ee.commons;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.function.Function;

public class ByteCodeTransformer implements ClassFileTransformer {

	Function<TransformContext, byte[]> transformFunction;
	Logger logger = LoggerFactory.getLogger(ByteCodeTransformer.class);
	
	public ByteCodeTransformer(Function<TransformContext, byte[]> transformFunction) {
		this.transformFunction = transformFunction;
	}

	@Override
	public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain, final byte[] classfileBuffer) {
		
		final ByteCodeTransformer.TransformContext ctx = new ByteCodeTransformer.TransformContext(loader, className, classfileBuffer);
		try {
			return transformFunction.apply(ctx);
		}
		catch (final Throwable th) {
			logger.error("Error transforming className:"+className, th);
		}
		return null;
	}

	
	public static class TransformContext {
		public final ClassLoader loader;
		public final String className;
		public final byte[] classBytes;
		
		public TransformContext(final ClassLoader loader, final String className, final byte[] classBytes) {
			this.loader = loader;
			this.className = className;
			this.classBytes = classBytes;
		}
	}
}

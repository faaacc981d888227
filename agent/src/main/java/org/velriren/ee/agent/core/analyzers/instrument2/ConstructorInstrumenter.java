package org.velriren.ee.agent.core.analyzers.instrument2;

import java.lang.instrument.UnmodifiableClassException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.AdviceAdapter;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.management.ClassRetransformer;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.api.ConstructorCallback;

/**
 * Makes instances of a class reach a ConstructorCallback. A constructor calls the callback with
 * the new object when it returns normally; any other method calls it with the receiver on entry.
 * Classes already loaded are retransformed, the others are instrumented when they load.
 */
public class ConstructorInstrumenter {

	private static final Type HOOK_TYPE = Type.getType(ConstructorInstrumenter.class);
	private static final Method HOOK_METHOD = Method.getMethod("void sample(java.lang.Object, int)");

	/**
	 * Callbacks by the id compiled into the instrumented code.
	 */
	private static final List<ConstructorCallback<Object>> callbacks = new CopyOnWriteArrayList<ConstructorCallback<Object>>();

	/**
	 * Set while a callback runs on this thread, so objects the callback creates (a logged
	 * Throwable, say) do not call back again.
	 */
	private static final ThreadLocal<Boolean> sampling = new ThreadLocal<Boolean>();

	private ConstructorInstrumenter() {
	}

	public static void instrument(Class<?> klass, ConstructorCallback<?> callback) throws UnmodifiableClassException {
		instrument(Type.getInternalName(klass), "<init>", callback);
	}

	/**
	 * As instrument(Class, callback), logging instead of throwing when the class cannot be
	 * modified.
	 */
	public static void instrumentConstructor(Class<?> klass, ConstructorCallback<?> callback) {
		try {
			instrument(klass, callback);
		} catch (UnmodifiableClassException e) {
			InstrumentingTransformer.LOG.error("Could not instrument constructor of " + klass.getName(), e);
		}
	}

	/**
	 * @param internalName the class, e.g. "java/lang/Throwable"
	 * @param methodName "&lt;init&gt;" for the constructors, or the name of instance methods
	 */
	@SuppressWarnings("unchecked")
	public static void instrument(String internalName, String methodName, ConstructorCallback<?> callback)
			throws UnmodifiableClassException {
		ClassRetransformer retransformer = ServiceRegistryFactory.get(ClassRetransformer.class);
		if (retransformer == null) {
			InstrumentingTransformer.LOG.warn("No instrumentation available for " + internalName + "." + methodName);
			return;
		}
		int id;
		synchronized (callbacks) {
			id = callbacks.size();
			callbacks.add((ConstructorCallback<Object>) callback);
		}
		retransformer.registerTransformer(new HookFactory(internalName, methodName, id, callback));
		if (retransformer instanceof InstrumentingTransformer) {
			((InstrumentingTransformer) retransformer).retransformClasses(internalName);
		}
	}

	/**
	 * Called from the instrumented code. Errors of the callback never reach the instrumented
	 * method.
	 */
	public static void sample(Object instance, int id) {
		if (sampling.get() != null) {
			return;
		}
		sampling.set(Boolean.TRUE);
		try {
			callbacks.get(id).sample(instance);
		} catch (Throwable t) {
			InstrumentingTransformer.LOG.debug("Error in constructor callback", t);
		} finally {
			sampling.remove();
		}
	}

	static class HookFactory implements ClassVisitorFactory {
		private final String internalName;
		private final String methodName;
		private final int id;
		private final Object callback;

		HookFactory(String internalName, String methodName, int id, Object callback) {
			this.internalName = internalName;
			this.methodName = methodName;
			this.id = id;
			this.callback = callback;
		}

		@Override
		public ClassVisitor visitClass(InstrumentationHelper helper, ClassVisitor cv) {
			if (!internalName.equals(helper.getInternalClassName())) {
				return cv;
			}
			return new ClassVisitor(DataflowProxy.API, cv) {
				@Override
				public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
						String[] exceptions) {
					MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
					if (mv == null || !methodName.equals(name) || (access & Opcodes.ACC_STATIC) != 0
							|| !InstrumentationHelper.isConcrete(access)) {
						return mv;
					}
					return new HookAdapter(mv, access, name, descriptor, internalName, id);
				}
			};
		}

		@Override
		public boolean isEnabledFor(String className) {
			return true;
		}

		@Override
		public void logMessage(String message) {
			InstrumentingTransformer.LOG.debug(message);
		}

		@Override
		public boolean isLogEnabled() {
			return InstrumentingTransformer.LOG.isDebugEnabled();
		}

		@Override
		public String toString() {
			return "hook " + internalName + "." + methodName + " -> " + callback.getClass().getName();
		}
	}

	/**
	 * Pushes the receiver and the callback id and calls sample. A constructor that delegates to
	 * this(...) is skipped, so each new object is sampled once, by the constructor that called
	 * super(...).
	 */
	static class HookAdapter extends AdviceAdapter {
		private final boolean constructor;
		private final String owner;
		private final int id;
		private String lastInitOwner;
		private boolean delegatesToThis;

		HookAdapter(MethodVisitor mv, int access, String name, String desc, String owner, int id) {
			super(DataflowProxy.API, mv, access, name, desc);
			this.constructor = "<init>".equals(name);
			this.owner = owner;
			this.id = id;
		}

		@Override
		public void visitMethodInsn(int opcode, String insnOwner, String name, String descriptor, boolean isInterface) {
			if (constructor && opcode == INVOKESPECIAL && "<init>".equals(name)) {
				lastInitOwner = insnOwner;
			}
			super.visitMethodInsn(opcode, insnOwner, name, descriptor, isInterface);
		}

		@Override
		protected void onMethodEnter() {
			if (constructor) {
				// Called right after the super(...) or this(...) call.
				delegatesToThis = owner.equals(lastInitOwner);
			} else {
				callHook();
			}
		}

		@Override
		protected void onMethodExit(int opcode) {
			if (constructor && opcode != ATHROW && !delegatesToThis) {
				callHook();
			}
		}

		private void callHook() {
			loadThis();
			push(id);
			invokeStatic(HOOK_TYPE, HOOK_METHOD);
		}
	}
}

package org.velriren.ee.dataflow.asm.matchers;

import static lib.org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static lib.org.objectweb.asm.Opcodes.ACC_STATIC;
import static lib.org.objectweb.asm.Opcodes.ALOAD;
import static lib.org.objectweb.asm.Opcodes.DUP;
import static lib.org.objectweb.asm.Opcodes.INVOKESTATIC;
import static lib.org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static lib.org.objectweb.asm.Opcodes.RETURN;

import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.dataflow.asm.aspects.sink.JacksonSerializerAspect;
import org.velriren.ee.dataflow.asm.instrument.ClassHookAdapter;

/**
 * Matches the method name serialize and its known descriptor on
 * com.fasterxml.jackson.databind.JsonSerializer, redirecting the call to a
 * shared stub that passes the value through JacksonSerializerAspect.
 */
public class JacksonSerializerMatcher extends MethodMatcher {

	private static final String JACKSON_SERIALIZER_NAME = internalName(JacksonSerializerAspect.class);
	private static final String SERIALIZE_DESC = "(Ljava/lang/Object;Lcom/fasterxml/jackson/core/JsonGenerator;Lcom/fasterxml/jackson/databind/SerializerProvider;)V";
	private static final String SERIALIZE_STUB_DESC = "(Lcom/fasterxml/jackson/databind/JsonSerializer;Ljava/lang/Object;Lcom/fasterxml/jackson/core/JsonGenerator;Lcom/fasterxml/jackson/databind/SerializerProvider;Ljava/lang/Object;)V";

	/**
	 * Replaces the serialize(Object, JsonGenerator, SerializerProvider) call
	 * with a call to the shared stub on the instrumented class.
	 */
	public static boolean matches(MethodVisitor mv, int opcode, String owner, String name, String desc,
								  boolean isInterface, Consumer<ClassHookAdapter.HookMarker> listener, String internalName) {
		// The owner is not checked. The call is replaced, not wrapped: serializer, value,
		// generator and provider are already on the stack, local 0 is added, and the original
		// INVOKEVIRTUAL is never emitted. In an instance method, local 0 is this.
		if (name.equals("serialize") && desc.equals(SERIALIZE_DESC)) {
			// local 0 becomes the stub's last argument
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, internalName, ClassHookAdapter.HookMarker.JSON_SERIALIZE.getLabel(),
				SERIALIZE_STUB_DESC, false);
			listener.accept(ClassHookAdapter.HookMarker.JSON_SERIALIZE);
			return true;
		}
		return false;
	}

	/**
	 * Emits the shared stub marked private + static. It passes the value
	 * through JacksonSerializerAspect.get and then calls the real serialize
	 * with the returned value.
	 */
	public static void emitSerializeStub(ClassHookAdapter adapter) {
		// The declared exceptions are those serialize itself throws, so the stub can forward the
		// real call.
		final MethodVisitor stub = adapter.visitMethod(
			ACC_PRIVATE | ACC_STATIC,
			ClassHookAdapter.HookMarker.JSON_SERIALIZE.getLabel(),
			SERIALIZE_STUB_DESC,
			null,
			new String[] { LibraryPackages.JACKSON.resolve("/core/JsonProcessingException"), "java/io/IOException" }
		);
		stub.visitCode();
		// Local vars: 0=serializer, 1=value, 2=gen, 3=serializers, 4=caller
		stub.visitVarInsn(ALOAD, 0);
		// One serializer copy becomes get's first argument; the other stays as the receiver of the
		// final serialize.
		stub.visitInsn(DUP);
		// JacksonSerializerAspect.get(serializer, caller, value)
		stub.visitVarInsn(ALOAD, 4);
		stub.visitVarInsn(ALOAD, 1);
		// The stack is now serializer, result; the value returned by get replaces the original
		// value.
		stub.visitMethodInsn(INVOKESTATIC, JACKSON_SERIALIZER_NAME, "get",
			"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
		// serializer.serialize(result, gen, serializers)
		stub.visitVarInsn(ALOAD, 2);
		stub.visitVarInsn(ALOAD, 3);
		stub.visitMethodInsn(INVOKEVIRTUAL, LibraryPackages.JACKSON.resolve("/databind/JsonSerializer"),
			"serialize", SERIALIZE_DESC, false);
		stub.visitInsn(RETURN);
		// Max stack 4 is reached both before get and before serialize.
		stub.visitMaxs(4, 5);
		stub.visitEnd();
	}
}

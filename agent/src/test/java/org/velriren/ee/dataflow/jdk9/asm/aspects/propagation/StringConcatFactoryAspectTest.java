package org.velriren.ee.dataflow.jdk9.asm.aspects.propagation;

import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.Test;

/**
 * The bootstraps that replace StringConcatFactory's in Java 9+ classes join what the recipe says, in its order.
 */
public class StringConcatFactoryAspectTest {

	@Test
	public void theCallSitesJoinArgumentsConstantsAndLiteralsInTheRecipeOrder() throws Throwable {
		MethodType type = MethodType.methodType(String.class, String.class, int.class, char.class, Object.class);
		String joined = (String) StringConcatFactoryAspect.makeConcatWithConstants(MethodHandles.lookup(), "concat", type,
				"id=\u0001\u0002\u0001\u0001/\u0001", "#").dynamicInvoker().invoke("a", 7, 'x', (Object) null);
		assertEquals("id=a#7x/null", joined);
		String plain = (String) StringConcatFactoryAspect.makeConcat(MethodHandles.lookup(), "concat",
				MethodType.methodType(String.class, String.class, long.class)).dynamicInvoker().invoke("n", 5L);
		assertEquals("n5", plain);
	}
}

package org.velriren.ee.dataflow.jdk9.asm.aspects.propagation;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

import org.velriren.ee.dataflow.asm.aspects.propagation.StringAspect;

/**
 * The bootstraps that ConcatBootstrapRewriter puts in place of StringConcatFactory's: the call site joins the
 * pieces of the recipe with {@link StringAspect#concat(String, String)}, so the taint of each argument is copied
 * into the result at its position.
 */
public final class StringConcatFactoryAspect {

	private static final char ARGUMENT = '\u0001';

	private static final char CONSTANT = '\u0002';

	private static final MethodHandle JOIN;

	static {
		try {
			JOIN = MethodHandles.lookup().findStatic(StringConcatFactoryAspect.class, "join",
					MethodType.methodType(String.class, String.class, Object[].class, Object[].class));
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private StringConcatFactoryAspect() {
	}

	public static CallSite makeConcat(MethodHandles.Lookup lookup, String name, MethodType concatType) {
		char[] recipe = new char[concatType.parameterCount()];
		Arrays.fill(recipe, ARGUMENT);
		return makeConcatWithConstants(lookup, name, concatType, new String(recipe));
	}

	public static CallSite makeConcatWithConstants(MethodHandles.Lookup lookup, String name, MethodType concatType,
			String recipe, Object... constants) {
		MethodHandle join = MethodHandles.insertArguments(JOIN, 0, recipe, constants);
		return new ConstantCallSite(join.asCollector(Object[].class, concatType.parameterCount()).asType(concatType));
	}

	static String join(String recipe, Object[] constants, Object[] args) {
		String result = "";
		StringBuilder literal = new StringBuilder();
		int arg = 0;
		int constant = 0;
		for (int i = 0; i < recipe.length(); i++) {
			char c = recipe.charAt(i);
			if (c == ARGUMENT) {
				result = StringAspect.concat(StringAspect.concat(result, literal.toString()), String.valueOf(args[arg++]));
				literal.setLength(0);
			} else if (c == CONSTANT) {
				literal.append(constants[constant++]);
			} else {
				literal.append(c);
			}
		}
		return StringAspect.concat(result, literal.toString());
	}
}

/*
 * Gives instrumented code static hooks that record which method was reached. Every trace overload
 * ends in the three-string form, which builds a CallerInfo from the class name, method name and
 * signature, stores it in ContextHolder, and then marks the signature in SpotRegistry. The
 * overloads that take a result return it untouched, so a hook can wrap a return value without
 * changing it. The primitive and primitive-array overloads all funnel into the generic overload.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

import java.util.Arrays;
import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.CallerInfo;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.dataflow.asm.core.checks.spot.SpotRegistry;

public class TraceClassAspect {

	/**
	 * JVM type descriptors, including the one-dimensional array forms.
	 */
	static public List<String> primitiveDescriptors = Arrays.asList("I", "J", "F", "D", "Z",
														"[I", "[J", "[F", "[D", "[Z","[B");

	/**
	 * Records caller info and marks the spot keyed by signature. Failures are printed and
	 * swallowed, so the traced call still proceeds.
	 */
	public static void trace( String className, String methodName, String signature) {
		try {
			CallerInfo call = new CallerInfo(className, methodName, signature);
			ContextHolder.setCallerInfo(call);
			// If CallerInfo construction or setCallerInfo throws, markSpot is skipped for this
			// call. If only markSpot throws, the caller info has already been replaced.
			SpotRegistry.markSpot(signature);

		} catch (Exception e) {
			// Only Exception is caught, so Errors still reach the instrumented code.
			e.printStackTrace();
		}
	}

	/**
	 * Returns result unchanged, so a call can be wrapped around a return value.
	 */
	public static <T> T trace( T result,  String className, String methodName, String signature) {
		// The result is never read, so a null result passes straight through.
		trace(className, methodName, signature);
		return result;
	}

	/**
	 * Primitives are boxed to reuse the generic overload, then unboxed on return.
	 */
	public static int trace( int result, String className, String methodName, String signature) {
		// Example: result 7 becomes Integer 7, T is inferred as Integer, and intValue() returns 7.
		return trace(Integer.valueOf(result), className, methodName, signature).intValue();
	}

	public static int[] trace( int[] result,  String className, String methodName, String signature) {
		// The cast to Object selects the generic overload rather than this one, which avoids
		// self-recursion. The cast back holds because the same reference is returned.
		return (int[]) trace((Object)result, className, methodName, signature);
	}

	public static double trace( double result, String className, String methodName, String signature) {
		return trace(Double.valueOf(result), className, methodName, signature).doubleValue();
	}

	public static double[] trace( double[] result,  String className, String methodName, String signature) {
		return (double[]) trace((Object)result, className, methodName, signature);
	}

	public static long trace( long result, String className, String methodName, String signature) {
		return trace(Long.valueOf(result), className, methodName, signature).longValue();
	}

	public static long[] trace( long[] result,  String className, String methodName, String signature) {
		return (long[]) trace((Object)result, className, methodName, signature);
	}

	public static float trace( float result, String className, String methodName, String signature) {
		return trace(Float.valueOf(result), className, methodName, signature).floatValue();
	}

	public static float[] trace( float[] result,  String className, String methodName, String signature) {
		return (float[]) trace((Object)result, className, methodName, signature);
	}

	public static boolean trace( boolean result, String className, String methodName, String signature) {
		return trace(Boolean.valueOf(result), className, methodName, signature).booleanValue();
	}

	public static boolean[] trace( boolean[] result,  String className, String methodName, String signature) {
		return (boolean[]) trace((Object)result, className, methodName, signature);
	}

	public static byte[] trace( byte[] result,  String className, String methodName, String signature) {
		return (byte[]) trace((Object)result, className, methodName, signature);
	}
}

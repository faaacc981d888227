/*
 * Untyped function that returns its argument's toString through one shared instance, which
 * ClassLoaderUtils.getLoaderDetailHierarchy applies to each loader in a chain.
 */
package org.velriren.ee.commons;

import org.velriren.ee.commons.function.Function;

final class ClassLoaderToStringFunction implements Function{
	private static final ClassLoaderToStringFunction INSTANCE = new ClassLoaderToStringFunction();
	
	private ClassLoaderToStringFunction(){}
	
	public Object apply(final Object x){ return x.toString(); }
	
	public static Function getInstance(){
		return INSTANCE;
	}
}

/*
 * Untyped function that casts its argument to ClassLoader and returns
 * WaitUtils.simpleIdentityString for it; ClassLoaderUtils.getLoaderHierarchy uses the one shared
 * instance.
 */
package org.velriren.ee.commons;

import org.velriren.ee.commons.function.Function;

final class ClassLoaderNameFunction implements Function{
	private static final ClassLoaderNameFunction INSTANCE = new ClassLoaderNameFunction();
	
	private ClassLoaderNameFunction(){}
	
	public Object apply(final Object x){
		return WaitUtils.simpleIdentityString((ClassLoader) x);
	}
	
	public static Function getInstance(){
		return INSTANCE;
	}
}

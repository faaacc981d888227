/*
 * Reflection helpers over a class's runtime name and superclass chain, plus shortening of dotted
 * names for compact display.
 */
package org.velriren.ee.commons;

import java.util.Iterator;

import org.velriren.ee.commons.function.SimpleIterator;

public class ClassUtils {

	private ClassUtils(){}
	
	/**
	 * Compares the exact runtime class name, so subclasses do not match. A null obj or an empty
	 * name list gives false.
	 */
	public static boolean hasClassName(Object obj, String... classNames){
		if (obj == null || classNames == null || classNames.length == 0){
			return false;
		}
		else{
			final String className = obj.getClass().getName();
			for ( String name : classNames) {
				if ( className.equals(name) ){
					return true;
				}
			}
			return false;
		}
	}
	
	
	public static Iterator<Class<?>>  superclassIterator(final Class<?> cl){
		return new SimpleIterator<Class<?>>(cl){
			@Override
			protected Class<?> advance(final Class<?> agg) {	return agg.getSuperclass(); }
		};
	}

	public static String classHierarchyName(final Class<?> cl){
		final Iterator<Class<?>> it = superclassIterator(cl);
		final StringBuilder sb = new StringBuilder();
		// The first element is appended even when it is Object; later Object entries are skipped.
		sb.append(it.next().getName());
		
		while (it.hasNext()){
			final Class<?> d = it.next();
			if (d != Object.class){
				sb.append('>').append(d.getName());
			}
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * @param str String to abbreviate ignoring UTF chars and not considering end with  upper case
	 * @param maxWidth max number of chars
	 * @return abbreviated string. For instance abbreviate("org.mypackage.MyClass", 10); 
	 */
	public static String abbreviate(final String str, final int maxWidth){
		// Strings shorter than maxWidth, or without a dot, come back unchanged. Otherwise package
		// segments are cut to their first letter from left to right until the string is short
		// enough, and then the start of the last segment is trimmed. With maxWidth 10,
		// "org.mypackage.MyClass" becomes "o.mypackage.MyClass", then "o.m.MyClass" (11 chars),
		// and finally "o.m." plus "yClass", giving "o.m.yClass".
		if (str.length() < maxWidth || str.indexOf('.') == -1) {
			return str;
		}
		else{
			String res = str;
			int pos = 0;
			int nextPos = res.indexOf('.');
			while (nextPos != -1){
				res = res.substring(0, pos) + res.charAt(pos) + res.substring(nextPos);
				if (res.length() < maxWidth) {
					break;
				}
				pos += 2;
				nextPos = res.indexOf('.', pos + 1);
			}
			if (res.length() > maxWidth){
				int lastDotPos = res.lastIndexOf('.');
				if (lastDotPos > maxWidth-1){
					res = res.substring(lastDotPos-maxWidth+2, res.length());
					lastDotPos = res.lastIndexOf('.');
				}
				return res.substring(0, lastDotPos+1) + res.substring(res.length()-maxWidth+lastDotPos+1);
			}
			return res;
		}
	}

}

/*
 * Reflection and class-loading helpers for class bytes handled at runtime. loadClass reads a
 * class's bytes from a ".loadclass" resource and hands them to defineOrLoadClass. That method
 * first asks the target loader and only on failure defines the bytes in it, through
 * ClassLoader.defineClass, which is opened reflectively when this class initializes. saveClassFile
 * can dump bytes to disk, findVoidMethod finds void methods by predicate and parameter type names,
 * and the hierarchy helpers turn a loader's parent chain into text for debug logs.
 */
package org.velriren.ee.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Iterator;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Predicate;
import org.velriren.ee.commons.function.SimpleIterator;

public class ClassLoaderUtils {

	private static final Logger log = LoggerFactory.getLogger("ClassLoaderUtils");
	
	/**
	 * Matches static methods of any visibility.
	 */
	public static final Predicate<Method> STATIC_METHOD_PREDICATE = new Predicate<Method>(){
		public boolean isStatic(final Method x){ return Modifier.isStatic(x.getModifiers());}
		public boolean test(final Method x){ return isStatic(x); }
	};
	
	/**
	 * Matches public non-static methods, reusing STATIC_METHOD_PREDICATE for the static test.
	 */
	public static final Predicate<Method> PUBLIC_INSTANCE_METHOD_PREDICATE = new Predicate<Method>(){
		public boolean isPublicInstance(final Method x){ 
			return Modifier.isPublic(x.getModifiers()) && !ClassLoaderUtils.STATIC_METHOD_PREDICATE.test(x);
		}
		public boolean test(final Method x){ return isPublicInstance(x); }
	};

	
	/**
	 * Does nothing unless LOG_CLASSES is enabled. The file goes under a "classes" folder in the
	 * configured directory, so "/cfg" and "a/B" give "/cfg/classes/a/B.class", with slashes turned
	 * into backslashes when the platform separator is a backslash. Missing parent directories are
	 * created, and any exception is only logged, so callers never see a failure.
	 */
	public static void saveClassFile(final byte[] classBytes, final String className) {
		if (ConfigProperty.LOG_CLASSES.isEnabled()){
			try{
	  			String destinationDir = ConfigProperty.HDIV_CONFIG_DIR.getValue();
	  			if (!destinationDir.endsWith("/") && !destinationDir.endsWith("\\")){
	  				destinationDir += File.separator;
	  			}
	  			destinationDir += "classes/";
	  			String destFile = destinationDir+className+".class";
	  			if ("\\".equals(File.separator)){
	  				destFile = destFile.replace('/', '\\');
	  			}
	  			final File f = new File(destFile);
	  			log.debug("Save file:"+f.getAbsolutePath());
	  			f.getParentFile().mkdirs();
	  			try (final FileOutputStream fos = new FileOutputStream(f)) {
	  				IOUtils.write(classBytes, fos);
	  			}
			}
			catch (final Exception ex){
				log.error("Error writing to file:"+ex);
			}
		}
	}
	
	/**
	 * Set once by the static block. It stays null if the lookup fails, and defineOrLoadClass then
	 * throws NoSuchMethodException instead of defining the class.
	 */
	static Method defineClassMethod;
	static{
		try{
			// defineClass is protected on ClassLoader, so it is looked up by its exact signature
			// and made accessible before being invoked on other loaders.
			defineClassMethod = Class.forName("java.lang.ClassLoader").getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
			defineClassMethod.setAccessible(true);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) { 
			 //Don't log
		}
	}

	@Deprecated // use findVoidMethod(Predicate<Method>, Class<?>, String ...) instead
	public static Method findVoidMethod(final Class<?> clazz, final Class<?> ...parameters){
		return findVoidMethod(STATIC_METHOD_PREDICATE, clazz, parameters);
	}
	
	@Deprecated // use findVoidMethod(Predicate<Method>, Class<?>, String ...) instead
   public static Method findVoidMethod(final Class<?> clazz, final String ...parameters){
		return findVoidMethod(STATIC_METHOD_PREDICATE, clazz, parameters);
	}

	public static Method findVoidMethod(final Predicate<Method> pred, final Class<?> clazz, final Class<?> ...parameters){
		
      final String[] pars = new String[parameters.length];
      for (int i = 0; i < parameters.length; i++){
         pars[i] = parameters[i].getName();
      }
      
      return findVoidMethod(pred, clazz, pars);
	}

	/**
	 * Searches only the methods declared on clazz itself, not inherited ones. It returns the first
	 * that passes pred, returns void, and has parameter types matching by Class.getName in count
	 * and order, such as "int", or "[B" for byte[]. Among several matches, getDeclaredMethods
	 * order picks the winner; with no match it throws a RuntimeException listing the wanted names.
	 */
	public static Method findVoidMethod(final Predicate<Method> pred, final Class<?> clazz, final String ...parameters){
		final Method [] methods = clazz.getDeclaredMethods();
		for (final Method m: methods){
			if (pred.test(m) &&
				m.getReturnType() == void.class){
				final Class<?> [] parameterTypes = m.getParameterTypes();
				if (parameterTypes.length == parameters.length){
					boolean ok = true;
					for (int i = 0; i < parameterTypes.length; i++){
						ok &= parameterTypes[i].getName().equals(parameters[i]);
					}
					if (ok){
						return m;
					}
				}
			}
		}
		throw new RuntimeException("No method found for class:"+clazz+" Parameters:"+Arrays.asList(parameters));
	}

   /**
    * Maps the binary name to a resource path, so "a.b.C" reads "a/b/C.loadclass".
    */
   public static Class<?> loadClass(final String name, final ClassLoader cl)
	throws IOException, IllegalAccessException,NoSuchMethodException,InvocationTargetException{
		return loadClassFromResource(name, name.replace('.', '/'), cl);
	}
	
	public static Class<?> loadClassFromResource(final String name, final String resourceName, final ClassLoader cl)
	throws IOException, IllegalAccessException,NoSuchMethodException,InvocationTargetException{
		final byte[] buff = readLoadclassResource(resourceName);
		return defineOrLoadClass(buff, cl, name);
	}
	
	public static byte[] readLoadclassResource(final String resourceName) throws IOException{
		// readAllBytes closes the stream quietly even when reading fails.
		final InputStream classStream = IOUtils.getJarEntryInputStream(resourceName+".loadclass");
		return readAllBytes(classStream);
	}

	/**
	 * Loading through cl is tried first, so a class already visible to cl, possibly through a
	 * parent, is reused. Any exception there falls back to defining the whole byte array, from
	 * offset 0, in cl under name.
	 */
	public static Class defineOrLoadClass(final byte[] classBytes, final ClassLoader cl, final String name)
	throws IllegalAccessException,NoSuchMethodException,InvocationTargetException{
		try{
				final Class<?> clazz = cl.loadClass(name);
				logClassLoaded(cl,name,clazz.getClassLoader());
				return clazz;
	   	}
	   	catch (final Exception ex){
	   		//Not found, create via defineClass
			if (defineClassMethod != null){
				final Object[] parameters = new Object[]{name, classBytes, new Integer(0), new Integer(classBytes.length)};
         		final Class<?> clazz = (Class) defineClassMethod.invoke(cl, parameters);
				logClassLoaded(cl,name,cl);
         		return clazz;
	        }
			else{
				throw new NoSuchMethodException("defineClass");
			}
	   	}
	}
		
	private static void logClassLoaded(final ClassLoader original, final String name, final ClassLoader defining){
		if (log.isDebugEnabled()){
			final StringBuilder sb = new StringBuilder();
			// Only the simple name is logged, so "a.b.C" becomes "C"; with no dot, lastIndexOf
			// gives -1 and the whole name is kept.
			sb.append("Class loaded:").append(name.substring(name.lastIndexOf('.')+1));
			// The loaders differ when the class came from a loader other than the one asked, so
			// both chains are shown.
			if (original != defining){
				sb.append(" trying on Loader:").append(getLoaderHierarchy(original));
				sb.append(" but was previous loaded ");
			}
			sb.append(" on Loader:").append(getLoaderHierarchy(defining));
			log.debug(sb.toString());
		}
	}
	
	public static String getHierarchy(final ClassLoader cl, final boolean extended){
		final StringBuilder sb = new StringBuilder();
		if (cl != null){
			sb.append("\nClass Hierarchy:").append(ClassUtils.classHierarchyName(cl.getClass()));
			sb.append("\nLoader Hierarchy:").append(getLoaderHierarchy(cl));
			if (extended){
				sb.append("\nLoader Detail Hierarchy:").append(getLoaderDetailHierarchy(cl));
			}
		}
		return sb.toString();
	}
	
	
	public static String getLoaderHierarchy(final ClassLoader cl){
		return buildHierarchy(cl, 	ClassLoaderNameFunction.getInstance());
	}
	
	public static String getLoaderDetailHierarchy(final ClassLoader cl){
		return buildHierarchy(cl, 	ClassLoaderToStringFunction.getInstance());
	}
	
	
	/**
	 * Applies formatter to cl and to each loader reached through getParent, joining the results
	 * with '>' into text like "A>B>C" for a three-level chain.
	 */
	private static String buildHierarchy(final ClassLoader cl, final Function<ClassLoader,String> formatter) {
		final Iterator<ClassLoader> it = parentIterator(cl);
		final StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			final ClassLoader d = it.next();
			if (sb.length() != 0) {
				sb.append('>');
			}
			sb.append(formatter.apply(d));
		}
		return sb.toString();
	}
	
	public static Iterator<ClassLoader>  parentIterator(final ClassLoader cl){
		return new SimpleIterator<ClassLoader>(cl){
			@Override
			protected ClassLoader advance(final ClassLoader agg) {
				return agg.getParent();
			}
		};
	}
	
	/**
	 * Recurses through getParent until a loader has no parent and returns that loader, so the
	 * bootstrap loader, which Java reports as null, is never returned. A null cl throws
	 * NullPointerException.
	 */
	public static ClassLoader rootLoader(final ClassLoader cl){
		if(cl.getParent() == null) {
			return cl;
		}
		return rootLoader(cl.getParent());
	}
	
	private static byte[] readAllBytes(final InputStream istream) throws IOException {
		try {
			return IOUtils.toByteArray(istream);
		} finally {
			IOUtils.closeQuietly(istream);
		}
	}
}

/*
 * Wraps matching methods of a visited class with a CallbackAdviceAdapter whose host is
 * XPathInjectionAnalyzer. The adapter gets the same operand classes as the matched signature, so
 * each overload lines up with the recordArguments overload that has those parameter types. A
 * method matches only if it is public, has the right name, and its argument types equal the listed
 * classes in count and order. Every other method is returned from the next visitor without a
 * wrapper.
 */
package org.velriren.ee.agent.core.analyzers.instrument.xpath;

import java.lang.reflect.Modifier;

import javax.xml.namespace.QName;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;
import org.xml.sax.InputSource;

/**
 * Intercepts {@link XPath#compile(String)},
 * and the several overloads of
 * {@link XPath#evaluate(String, Object)},
 * {@link XPath#evaluate(String, InputSource)},
 * {@link XPath#evaluate(String, InputSource, QName)} and {@link XPath#evaluate(String, Object, QName)},
 * to check for potential XPath Injection user input strings used as XPath expression.
 */
public class XPathClassVisitor extends ClassVisitor {

	public XPathClassVisitor(ClassVisitor cv) {
		super(DataflowProxy.API, cv);
	}
	
	/**
	 * Compares a descriptor's argument types with Java classes by name. For arrays,
	 * Type.getClassName gives java.lang.String[] while Class.getName gives [Ljava.lang.String;, so
	 * the component name plus [] is compared instead.
	 */
	private boolean matchesParameters(Type[] types , Class<?>... classes) {
	    // A different arity fails at once, which also keeps the loop inside both arrays.
	    if (types.length != classes.length) return false; 
	    for (int i = 0; i < classes.length; i++) {
	       if (classes[i].isArray()) {
	    	   if (!types[i].getClassName().equals(classes[i].getComponentType().getName()+ "[]")) return false;
	       } else
	          if (!types[i].getClassName().equals(classes[i].getName())) return false;
	    }
	    return true;
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// The next visitor's method visitor is obtained first and then wrapped, so the callback
		// code is emitted ahead of it in the chain.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		Type[] argTypes = Type.getArgumentTypes(desc);
		// Example: evaluate with descriptor
		// (Ljava/lang/String;Lorg/xml/sax/InputSource;)Ljava/lang/Object; yields java.lang.String
		// and org.xml.sax.InputSource; it fails this branch on the name and matches the next one.
		if (Modifier.isPublic(access) && "compile".equals(name) && matchesParameters(argTypes, String.class)) {
			mv = new CallbackAdviceAdapter(mv, access, name, desc, XPathInjectionAnalyzer.class, String.class);
		} else if (Modifier.isPublic(access) && "evaluate".equals(name) && matchesParameters(argTypes, String.class, InputSource.class)) {
			mv = new CallbackAdviceAdapter(mv, access, name, desc, XPathInjectionAnalyzer.class, String.class, InputSource.class);
		} else if (Modifier.isPublic(access) && "evaluate".equals(name) && matchesParameters(argTypes, String.class, InputSource.class, QName.class)) {
			mv = new CallbackAdviceAdapter(mv, access, name, desc, XPathInjectionAnalyzer.class,
					String.class, InputSource.class, QName.class);
		} else if (Modifier.isPublic(access) && "evaluate".equals(name) && matchesParameters(argTypes, String.class, Object.class)) {
			// Matching is exact, so an evaluate whose second parameter is declared narrower than
			// Object is not wrapped.
			mv = new CallbackAdviceAdapter(mv, access, name, desc, XPathInjectionAnalyzer.class,
					String.class, Object.class);
		} else if (Modifier.isPublic(access) && "evaluate".equals(name) && matchesParameters(argTypes, String.class, Object.class, QName.class)) {
			mv = new CallbackAdviceAdapter(mv, access, name, desc, XPathInjectionAnalyzer.class,
					String.class, Object.class, QName.class);
		}
		
		return mv;
	}
	


}

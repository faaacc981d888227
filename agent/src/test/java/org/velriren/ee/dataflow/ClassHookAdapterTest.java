package org.velriren.ee.dataflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.lang.reflect.Method;

import lib.org.objectweb.asm.ClassReader;
import lib.org.objectweb.asm.ClassWriter;

import org.junit.Test;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.dataflow.asm.instrument.ClassHookAdapter;
import org.velriren.ee.dataflow.threadlocal.DefaultDataFlow;

public class ClassHookAdapterTest {

	public static class Greeting {
		public static String greet(String name) {
			return "Hello ".concat(name);
		}

		public static String greetPlus(String name) {
			return "Hi " + name + "!";
		}
	}

	@Test
	public void aRewrittenConcatenationCarriesTheTaintOfItsInput() throws Exception {
		String name = Greeting.class.getName();
		InputStream in = Greeting.class.getResourceAsStream("/" + name.replace('.', '/') + ".class");
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		new ClassReader(IOUtils.toByteArray(in)).accept(new ClassHookAdapter(writer, null, name.replace('.', '/')), 0);
		final byte[] rewritten = writer.toByteArray();
		Class<?> rewrittenClass = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
				if (className.equals(Greeting.class.getName())) {
					return defineClass(className, rewritten, 0, rewritten.length);
				}
				return super.loadClass(className, resolve);
			}
		}.loadClass(name);
		Method greet = rewrittenClass.getMethod("greet", String.class);

		new DefaultDataFlow().getLocalDataFlow();
		TaintedObjects tainted = ContextHolder.getTaintedObjects();
		String param = tainted.add("name", new String("Ann"), VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER);

		String result = (String) greet.invoke(null, param);
		assertEquals("Hello Ann", result);
		assertEquals(6, tainted.get(result).getRanges().get(0).getStart());
		String plus = (String) rewrittenClass.getMethod("greetPlus", String.class).invoke(null, param);
		assertEquals(3, tainted.get(plus).getRanges().get(0).getStart());
		assertEquals(6, tainted.get(plus).getRanges().get(0).getEnd());

		String other = tainted.add("name", new String("Bob"), VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER);
		assertNull(tainted.get(Greeting.greet(other)));
	}
}

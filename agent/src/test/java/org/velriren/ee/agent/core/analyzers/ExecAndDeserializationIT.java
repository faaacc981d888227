package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import example.Note;
import example.Shell;

/**
 * Behind the licence gate: a command built from a request header, a command off the whitelist and a stream
 * naming a gadget class (Java serialization or Kryo) reach the threats facade; a constant, whitelisted command
 * and a harmless serialized object report nothing.
 */
public class ExecAndDeserializationIT {

	@Test
	public void commandAndGadgetReachTheThreatsFacade() throws Exception {
		final byte[] note = serialize(Note.class.getName());
		final byte[] gadget = serialize("org.apache.commons.collections.functors.InvokerTransformer");
		// ls is on the assisted whitelist of commands (an exclusion that ignores it).
		GuardedTomcat app = new GuardedTomcat("exec-it",
				"arbitrary_code_execution.inputsBlackList.1={\"value\":\"ls\",\"actionType\":\"IGNORE\"}\n").serve("/exec", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				// Header values are tainted by the agent's request wrapper.
				String text = request.getHeader("X-Text");
				return text == null ? Shell.list() : Shell.echo(text);
			}
		}).serve("/read", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				return String.valueOf(Shell.read(request.getParameter("gadget") == null ? note : gadget));
			}
		}).serve("/kryo", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				return String.valueOf(Shell.kryo(request.getParameter("gadget") == null ? new Note() : new ProcessBuilder("ls")));
			}
		}).start();
		try {
			assertEquals("200 ran", app.get("/exec"));
			assertEquals("200 note", app.get("/read"));
			assertEquals("200 note", app.get("/kryo"));
			assertEquals(Arrays.asList(), app.threats("CMD_INJECTION", "ARBITRARY_CODE_EXECUTION", "UNTRUSTED_DESERIALIZATION"));

			assertEquals("200 ran", app.get("/exec", "X-Text", "bob"));
			// Runtime.exec, the exec it calls and ProcessBuilder.start each report the same injection;
			// ProcessBuilder.start asks the agent's security manager, and sh is not on the whitelist.
			assertEquals(new HashSet<String>(Arrays.asList("CMD_INJECTION echo :+-bob-+: at example.Shell",
					"ARBITRARY_CODE_EXECUTION sh rule Invalid command:sh")),
					new HashSet<String>(app.threats("CMD_INJECTION", "ARBITRARY_CODE_EXECUTION")));

			assertEquals("200 refused", app.get("/read?gadget=1"));
			assertEquals(Arrays.asList("UNTRUSTED_DESERIALIZATION Serialization type:ObjectInputStream Class:"
					+ "org.apache.commons.collections.functors.InvokerTransformer at example.Shell"),
					app.threats("UNTRUSTED_DESERIALIZATION"));
			// a Kryo serializer's read gets the class it reads
			assertEquals("200 refused", app.get("/kryo?gadget=1"));
			assertEquals(Arrays.asList("UNTRUSTED_DESERIALIZATION Serialization type:Kryo Class:java.lang.ProcessBuilder at "
					+ "com.esotericsoftware.kryo.serializers.FieldSerializer"),
					app.threats("UNTRUSTED_DESERIALIZATION"));
		} finally {
			app.stop();
		}
	}

	/** A serialized Note whose class descriptor names the given class. */
	private static byte[] serialize(String className) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new Note());
		out.close();
		byte[] data = bytes.toByteArray();
		String stream = new String(data, "ISO-8859-1");
		String from = Note.class.getName();
		int at = stream.indexOf(from) - 2;
		ByteArrayOutputStream patched = new ByteArrayOutputStream();
		patched.write(data, 0, at);
		new DataOutputStream(patched).writeUTF(className);
		patched.write(data, at + 2 + from.length(), data.length - at - 2 - from.length());
		return patched.toByteArray();
	}
}

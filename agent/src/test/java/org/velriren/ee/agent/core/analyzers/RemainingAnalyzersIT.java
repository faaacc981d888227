package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import example.Note;
import example.Shell;

/**
 * Behind the licence gate: analyzers fed by the program's instrumentation report the bad case to the
 * threats facade and nothing for a harmless twin.
 */
public class RemainingAnalyzersIT {

	/** The long-execution guard counts the objects read (readObject0) and the hashCode calls of sets and maps. */
	@Test
	public void longDeserializationReachesTheThreatsFacade() throws Exception {
		List<Note> notes = new ArrayList<Note>();
		Set<Set<Integer>> sets = new HashSet<Set<Integer>>();
		for (int i = 0; i < 50; i++) {
			notes.add(new Note());
		}
		for (int i = 0; i < 10; i++) {
			sets.add(new HashSet<Integer>(Arrays.asList(i)));
		}
		final byte[] one = serialize(new Note());
		final byte[] many = serialize(notes);
		final byte[] hashed = serialize(sets);
		GuardedTomcat app = new GuardedTomcat("longexec-it",
				"untrusted_deserialization.configuration={\"maxObjects\":40,\"maxHashCalls\":5}\n").serve("/read", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				String what = request.getParameter("what");
				return Shell.read("many".equals(what) ? many : "hashed".equals(what) ? hashed : one).getClass().getSimpleName();
			}
		}).start();
		try {
			String dos = "UNTRUSTED_DESERIALIZATION DoS of type: Untrusted Deserialization at java.lang.Thread";
			assertEquals("200 Note", app.get("/read"));
			assertEquals(Arrays.asList(), app.threats("UNTRUSTED_DESERIALIZATION"));
			// 51 objects read, over the limit of 40
			assertEquals("200 ArrayList", app.get("/read?what=many"));
			assertEquals(Arrays.asList(dos), app.threats("UNTRUSTED_DESERIALIZATION"));
			// 21 objects read, but 10 set hashCode calls, over the limit of 5
			assertEquals("200 HashSet", app.get("/read?what=hashed"));
			assertEquals(Arrays.asList(dos), app.threats("UNTRUSTED_DESERIALIZATION"));
		} finally {
			app.stop();
		}
	}

	private static byte[] serialize(Object object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return bytes.toByteArray();
	}
}

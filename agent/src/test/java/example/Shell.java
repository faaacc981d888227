package example;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import org.velriren.ee.commons.IOUtils;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/** Application code running commands and reading serialized objects. */
public class Shell {

	public static String echo(String text) throws Exception {
		return run(Runtime.getRuntime().exec(new String[] { "sh", "-c", "echo " + text }));
	}

	public static String list() throws Exception {
		return run(Runtime.getRuntime().exec("ls /"));
	}

	private static String run(Process process) throws Exception {
		String out = new String(IOUtils.toByteArray(process.getInputStream()), "UTF-8").trim();
		process.waitFor();
		return out.isEmpty() ? "nothing" : "ran";
	}

	public static Object read(byte[] data) throws Exception {
		try {
			return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		} catch (Exception e) {
			return "refused";
		}
	}

	/** Writes the object with Kryo and reads it back. */
	public static Object kryo(Object object) {
		Kryo kryo = new Kryo();
		kryo.setRegistrationRequired(false);
		Output out = new Output(256, -1);
		kryo.writeClassAndObject(out, object);
		try {
			return kryo.readClassAndObject(new Input(out.toBytes()));
		} catch (RuntimeException e) {
			return "refused";
		}
	}
}

package example;

import java.io.Serializable;

/** A harmless serializable application class. */
public class Note implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "note";
	}
}

package mx.gwtutils.tests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stand-in for the maker's GWT utility library: a Java serialization round trip.
 */
public class SerializableTester {

	@SuppressWarnings("unchecked")
	public static <T> T reserialize(final T object) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (final IOException | ClassNotFoundException e) {
			throw new RuntimeException("Could not reserialize [" + object + "]", e);
		}
	}
}

/*
 * Turns an object into bytes with standard Java serialization and reads it back. Deserialize
 * resolves a class only when its name is that of NetworkInfo, so any other class in the stream
 * fails with InvalidClassException before an instance of it is built.
 */
package eu32k.common.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class Serializer {

	public static byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing flushes the stream's buffered block data into the array; without it toByteArray
		// could miss the tail.
		out.close();
		return bytes.toByteArray();
	}

	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		return new ObjectInputStream(new ByteArrayInputStream(data)) {
			// an announcement holds a NetworkInfo and nothing else
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!desc.getName().equals(NetworkInfo.class.getName())) {
					throw new InvalidClassException(desc.getName(), "not a NetworkInfo");
				}
				return super.resolveClass(desc);
			}
		}.readObject();
	}
}

package com.rentatix.aurasmasdk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class provides utilities for serializing objects to byte arrays, and back.
 */
public class ByteArraySerializer
{
	/**
	 * Converts a serializable object into a byte array.
	 * @param obj Object to convert.
	 * @return Byte array representation, or null if obj is null.
	 * @throws IOException if the nature of the serialization fails. 
	 */
	public static byte[] serialize(Object obj) throws IOException
	{
		byte[] out = null;
		// A null object gives null, and no stream is created.
		if (obj != null)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The constructor writes the serialization stream header. obj and everything it
			// references must be Serializable, or writeObject throws NotSerializableException.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			out = bos.toByteArray();
		}
		return out;
	}
	
	/**
	 * Converts a byte array into an object.
	 * If out is non-null, the class type of the returned object should be used for casting it to the correct object type. 
	 * @param data The data to convert.
	 * @return An object representation of the byte array, or null if data is null.
	 * @throws IOException if an I/O error occurs.
	 * @throws ClassNotFoundException if the class of a serialized object cannot be found.
	 * 
	 */
	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException
	{
		Object out = null;
		if (data != null)
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			// The constructor reads and checks the stream header. Bytes that did not come from
			// serialize() fail here with an IOException.
			ObjectInputStream ois = new ObjectInputStream(bis);
			// Returns a single object. The caller must cast it to the expected type.
			out = ois.readObject();
		}
		return out;
	}

}

/*
 * Converts objects to and from bytes with Java serialization. unmarshal reports failures through
 * the log and returns null instead of throwing.
 */
package com.dc.messageserver.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Transform {
	private static MyLog log = MyLogHelper.getFactory().getLog(Transform.class);

	public static byte[] marshal(Object command) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ObjectOutputStream objectStream = new ObjectOutputStream(stream);
		objectStream.writeObject(command);
		// The object stream is closed before toByteArray so that its buffered block data reaches
		// the byte stream.
		objectStream.close();
		byte[] byteArray = stream.toByteArray();
		stream.flush();
		stream.close();
		return byteArray;
	}

	public static Object unmarshal(byte[] bytes) throws IOException {

		ByteArrayInputStream bStream = null;
		ObjectInputStream oStream = null;
		Object command = null;
		try {
			bStream = new ByteArrayInputStream(bytes);
			oStream = new ObjectInputStream(bStream);
			command = oStream.readObject();
		} catch (Exception e) {
			log.error("unmarshal failed...");
		} finally {
			if (oStream != null)
				oStream.close();
			if (bStream != null)
				bStream.close();
		}
		return command;
	}

}

/*
 * Drains an input stream to its end into one byte array, copying through a 1024-byte buffer, and
 * logs any IOException before rethrowing it.
 */
package com.rentatix.aurasmasdk.http.request;

import com.rentatix.aurasmasdk.util.ALog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RequestHelpers {
	private static final ALog LOG = new ALog("RequestHelpers");

	static byte[] getHttpInputBytes(InputStream inputStream) throws IOException {
		final int BUFFER_SIZE = 1024;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int num;
		byte[] retVal;
		byte[] buf= new byte[BUFFER_SIZE];
		try {
			// Only -1 marks the end of the stream, so a read that returns zero bytes just loops
			// again.
			while (-1 != (num = inputStream.read(buf))) {
				out.write(buf, 0, num);
			}
			retVal = out.toByteArray();
			out.close();
		} catch (IOException e) {
			LOG.error("getHttpInputBytes - IOException: ", e);
			throw e;
		}
		return retVal;


	}
}

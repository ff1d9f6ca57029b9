/*
 * Copies an InputStream to an OutputStream through a byte array and returns the byte count,
 * stopping after the first chunk when Config.debugMode is set.
 */
package com.pelsavel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {
	public static int bufferSize;

	static {
		StreamCopier.bufferSize = 4096;
	}

	public static long copy(Object[] args)
			throws IOException {
		InputStream inputStream = (InputStream) args[0];
		OutputStream outputStream = (OutputStream) args[1];
		// Four times the base size, so 16384 with the default 4096.
		int bufferSize = StreamCopier.bufferSize * 4;
		return copyWithBuffer(new Object[]{inputStream, outputStream, bufferSize});
	}

	public static long copyWithBuffer(Object[] args)
			throws IOException {
		InputStream inputStream = (InputStream) args[0];
		OutputStream outputStream = (OutputStream) args[1];
		int bufferSize = (int) args[2];
		long copied = 0L;
		boolean debug = Config.debugMode;
		final byte[] buffer = new byte[bufferSize];
		do {
			final int read = inputStream.read(buffer);
			// Stops only at end of stream; a zero-byte read just loops. Neither stream is closed.
			if (read < 0) {
				return copied;
			}
			copied += read;
			outputStream.write(buffer, 0, read);
			// With debug set, only the first chunk is copied.
			if (debug) {
				return copied;
			}
		} while (!debug);

		return copied;
	}
}

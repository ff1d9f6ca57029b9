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
		int bufferSize = StreamCopier.bufferSize * 4;
		return copyWithBuffer(new Object[]{inputStream, outputStream, bufferSize});
	}

	public static long copyWithBuffer(Object[] args)
			throws IOException {
		InputStream inputStream = (InputStream) args[0];
		OutputStream outputStream = (OutputStream) args[1];
		int n = (int) args[2];
		long n2 = 0L;
		boolean debug = Config.debugMode;
		final byte[] array = new byte[n];
		do {
			final int read = inputStream.read(array);
			if (read < 0) {
				return n2;
			}
			n2 += read;
			outputStream.write(array, 0, read);
			if (debug) {
				return n2;
			}
		} while (!debug);

		return n2;
	}
}

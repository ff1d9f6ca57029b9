package com.pelsavel.net;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.text.MessageFormat;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

public class ChannelWriter {
	ByteBuffer pendingBuffer;
	int pendingTag;
	Callback writeCallback;
	Callback readCallback;
	long readDeadline;
	long writeDeadline;
	IOException error;
	ByteBuffer stagingBuffer;
	ByteBuffer currentBuffer;
	int connectionId;
	private NioSocketConnection manager;
	int windowSize;
	int window;
	int credit;
	public static boolean debug;
	static boolean stateFlag;
	private static final String[] messages;

	// Decodes the obfuscated message table.
	static {
		final String[] temp = new String[5];
		int length = "".length();
		char c = '\u0018';
		int index = 0;
		String s = "";
		int i = -1;
		outer:
		while (true) {
			++i;
			String string = s.substring(i, i + c);
			int j = -1;

			while (true) {

				String intern;
				char[] charArray;
				char c4;
				int length2;

				charArray = string.toCharArray();
				length2 = charArray.length;
				for (int i2 = 0; length2 > i2; ++i2) {
					final char c3 = charArray[i2];
					switch (i2 % 7) {
						case 0: {
							c4 = '?';
							break;
						}
						case 1: {
							c4 = '4';
							break;
						}
						case 2: {
							c4 = '+';
							break;
						}
						case 3: {
							c4 = 'Y';
							break;
						}
						case 4: {
							c4 = ']';
							break;
						}
						case 5: {
							c4 = 'K';
							break;
						}
						default: {
							c4 = '.';
							break;
						}
					}
					charArray[i2] = (char) (c3 ^ c4);
				}
				intern = new String(charArray).intern();
				if (j != 0) {
					temp[index++] = intern;
					i += c;
					if (i < length) {
						c = s.charAt(i);
						break;
					}
					s = "";
					length = "".length();
					i = -1;
					c = '\u0015';
				} else {
					temp[index++] = intern;
					i += c;
					if (i >= length) {
						break outer;
					}
					c = s.charAt(i);
				}
				i++;
				string = s.substring(i, i + c);
				j = 0;
			}
		}
		messages = temp;
	}

	ChannelWriter(final int connectionId, final NioSocketConnection manager,
				  final int windowSize) {
		this.connectionId = connectionId;
		this.manager = manager;
		this.windowSize = windowSize;
		this.credit = windowSize;
		this.window = windowSize;
	}

	private void failReadCallback(Object[] args) {
		Throwable t = (Throwable) args[0];
		Callback callback = readCallback;
		readCallback = null;
		Object[] y = new Object[2];
		y[0] = t;
		y[1] = this;
		callback.onFailure(y);
	}

	static void dispatchWriteInternal(Object[] args) {
		ChannelWriter channelWriter = (ChannelWriter) args[0];
		int timeoutMs = (int) args[2];
		Callback callback = (Callback) args[3];
		ByteBuffer buffer = (ByteBuffer) args[1];
		Object[] y = new Object[3];
		y[0] = buffer;
		y[1] = timeoutMs;
		y[2] = callback;
		channelWriter.writeInternal(y);
	}

	private void failWriteCallback(Object[] args) {
		Throwable t = (Throwable) args[0];
		Callback callback = writeCallback;
		writeCallback = null;
		Object[] y = new Object[2];
		y[0] = t;
		y[1] = this;
		callback.onFailure(y);
	}

	private void retryWrite(Object[] args) {
		int tag = (int) args[0];
		Callback callback = (Callback) args[1];
		int mode = NioSocketConnection.mode;
		if (error != null) {
			if (callback == null) {
				return;
			}
			Object[] y = new Object[2];
			y[0] = error;
			y[1] = this;
			callback.onFailure(y);
			if (mode == 0) {
				return;
			}
		}
		Object[] y = new Object[1];
		y[0] = tag;
		onTimeout(y);
		if (callback != null) {
			Object[] y2 = new Object[2];
			y2[0] = null;
			y2[1] = this;
			callback.onSuccess(y2);
		}
	}

	private void fireCallbacks(Object[] args) {

		if (writeCallback != null) {
			Object[] y = new Object[1];
			y[0] = error;
			failWriteCallback(y);
		}
		if (readCallback != null) {
			Object[] y = new Object[1];
			y[0] = error;
			failReadCallback(y);
		}
	}

	private void writeToStaging(Object[] args) {
		ByteBuffer buffer = (ByteBuffer) args[0];
		try {
			Object[] y = new Object[1];
			y[0] = buffer.remaining();
			ensureStaging(y).put(buffer);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	private void deliverRead(Object[] args) {
		if (readCallback == null) {
			return;
		}
		if (credit < 0) {
			return;
		}
		credit -= currentBuffer.remaining();
		Object[] y = new Object[3];
		y[0] = connectionId;
		y[1] = pendingTag;
		y[2] = currentBuffer;
		manager.sendData(y);
	}

	private void onTimeout(Object[] args) {
		int tag = (int) args[0];
		System.out.println(MessageFormat.format(messages[2], this,
				Integer.valueOf(tag)));
		Object[] y = new Object[2];
		y[0] = this;
		y[1] = Integer.valueOf(tag);
		NioSocketConnection.logger.log(Level.FINE, messages[3], y);
		Object[] y2 = new Object[2];
		y2[0] = connectionId;
		y2[1] = tag;
		manager.resetStream(y2);
		Object[] y3 = new Object[1];
		y3[0] = tag;
		failWithTimeout(y3);
	}

	private ByteBuffer ensureStaging(Object[] args) {
		int needed = (int) args[0];
		if (stagingBuffer == null) {
			int size;
			if (needed > 0 && needed > manager.config.bufferSize) {
				size = needed;
			} else {
				size = manager.config.bufferSize;
			}
			stagingBuffer = ByteBuffer.allocate(size);
		}
		if (stagingBuffer.remaining() < needed) {
			Object[] y = new Object[2];
			y[0] = stagingBuffer;
			y[1] = needed;
			stagingBuffer = SslBuffers.ensureRemaining(y);
		}
		return stagingBuffer;
	}

	private void scheduleRead(Object[] args) {
		ByteBuffer buffer = (ByteBuffer) args[0];
		int timeoutMs = (int) args[1];
		int tag = (int) args[2];
		Callback callback = (Callback) args[3];
		int mode = NioSocketConnection.mode;
		if (readCallback != null) {
			Object[] y = new Object[2];
			y[0] = new HandshakeStateException();
			y[1] = this;
			callback.onFailure(y);
			if (mode == 0) {
				return;
			}
		}
		if (error != null) {
			Object[] y = new Object[2];
			y[0] = error;
			y[1] = this;
			callback.onFailure(y);
			if (mode == 0) {
				return;
			}
		}
		if (buffer.remaining() <= 0) {
			Object[] y = new Object[2];
			y[0] = new BufferUnderflowException();
			y[1] = this;
			callback.onFailure(y);
			if (mode == 0) {
				return;
			}
		}
		readCallback = callback;
		long timeoutAt;
		if (timeoutMs > 0) {
			timeoutAt = System.currentTimeMillis() + timeoutMs;
		} else {
			timeoutAt = 0;
		}
		readDeadline = timeoutAt;
		pendingTag = tag;
		currentBuffer = buffer;
		Object y[] = new Object[0];
		deliverRead(y);
	}

	static void dispatchRetryWrite(Object[] args) {
		ChannelWriter channelWriter = (ChannelWriter) args[0];
		int tag = (int) args[1];
		Callback callback = (Callback) args[2];
		Object[] y = new Object[2];
		y[0] = tag;
		y[1] = callback;
		channelWriter.retryWrite(y);
	}

	private void completeWrite(Object[] args) {
		ByteBuffer sent = (ByteBuffer) args[0];
		Callback callback = writeCallback;
		writeCallback = null;
		Object[] y = new Object[2];
		y[0] = sent;
		y[1] = this;
		callback.onSuccess(y);
	}

	private void writeInternal(Object[] args) {
		ByteBuffer buffer = (ByteBuffer) args[0];
		int timeoutMs = (int) args[1];
		Callback callback = (Callback) args[2];
		int mode = NioSocketConnection.mode;
		if (writeCallback != null) {
			Object[] y1 = new Object[2];
			y1[0] = new SslStateException();
			y1[1] = this;
			callback.onFailure(y1);
			return;
		}
		if (buffer != null && buffer.remaining() == 0) {
			Object[] y1 = new Object[2];
			y1[0] = new BufferUnderflowException();
			y1[1] = this;
			callback.onFailure(y1);
			return;
		}
		if (stagingBuffer != null) {
			stagingBuffer.flip();
			if (stagingBuffer.remaining() > 0) {
				if (buffer != null) {
					Object[] y1 = new Object[2];
					y1[0] = buffer;
					y1[1] = stagingBuffer;
					SslBuffers.putAsMuchAsFits(y1);
					if (mode != 0) {
						buffer = stagingBuffer;
					}
				} else {
					buffer = stagingBuffer;
				}
				Object[] y = new Object[2];
				y[0] = buffer;
				y[1] = this;
				callback.onSuccess(y);
				stagingBuffer.compact();
				return;
			}
			stagingBuffer.compact();

		}
		if (error != null) {
			Object[] y = new Object[2];
			y[0] = error;
			y[1] = this;
			callback.onFailure(y);
			return;

		}
		writeCallback = callback;
		long timeoutAt = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs
				: 0;
		writeDeadline = timeoutAt;
		pendingBuffer = buffer;
		Object y[] = new Object[0];
		requestWindow(y);
	}

	private void requestWindow(Object[] args) {
		if (window <= 0 && writeCallback != null) {
			Object[] y = new Object[2];
			y[0] = connectionId;
			y[1] = windowSize;
			manager.sendWindowUpdate(y);
			window += windowSize;

		}
	}

	private void completeRead(Object[] args) {
		ByteBuffer buffer = (ByteBuffer) args[0];
		Callback callback = readCallback;
		readCallback = null;
		Object[] y = new Object[2];
		y[0] = buffer;
		y[1] = this;
		callback.onSuccess(y);
	}

	static void dispatchScheduleRead(Object[] args) {
		ChannelWriter channelWriter = (ChannelWriter) args[0];
		int tag = (int) args[3];
		int timeoutMs = (int) args[2];
		Callback callback = (Callback) args[4];
		ByteBuffer buffer = (ByteBuffer) args[1];
		Object[] y = new Object[4];
		y[0] = buffer;
		y[1] = timeoutMs;
		y[2] = tag;
		y[3] = callback;
		channelWriter.scheduleRead(y);
	}

	void onData(Object[] args) {
		ByteBuffer buffer = (ByteBuffer) args[0];
		int mode = NioSocketConnection.mode;
		window -= buffer.remaining();
		Object[] y = new Object[0];
		requestWindow(y);
		if (writeCallback == null) {
			Object[] y2 = new Object[1];
			y2[0] = buffer;
			writeToStaging(y2);
			return;
		}
		if (pendingBuffer == null) {
			if (stagingBuffer != null) {
				Object[] y2 = new Object[1];
				y2[0] = buffer;
				writeToStaging(y2);
				stagingBuffer.flip();
				Object[] y3 = new Object[1];
				y3[0] = stagingBuffer;
				completeWrite(y3);
				stagingBuffer.compact();
				if (mode == 0) {
					return;
				}
			}
			Object[] y2 = new Object[1];
			y2[0] = buffer;
			completeWrite(y2);
			if (mode == 0) {
				return;
			}
		}
		if (stagingBuffer != null
				&& stagingBuffer.position() > 0) {
			stagingBuffer.flip();
			Object[] y2 = new Object[2];
			y2[0] = pendingBuffer;
			y2[1] = stagingBuffer;
			SslBuffers.putAsMuchAsFits(y2);
			stagingBuffer.compact();
		}
		ByteBuffer p = pendingBuffer;
		ByteBuffer p2 = buffer;
		if (p.remaining() > 0) {
			Object[] y2 = new Object[2];
			y2[0] = p;
			y2[1] = p2;
			SslBuffers.putAsMuchAsFits(y2);
		}
		if (buffer.remaining() > 0) {
			Object[] y2 = new Object[1];
			y2[0] = buffer;
			writeToStaging(y2);
		}
		pendingBuffer.flip();
		Object[] y2 = new Object[1];
		y2[0] = pendingBuffer;
		completeWrite(y2);
		pendingBuffer.compact();
	}

	void failWithTimeout(Object[] args) {
		int tag = (int) args[0];
		Object[] y = new Object[1];
		y[0] = new ProtocolException(tag);
		onError(y);
	}

	public synchronized void scheduleTimeout(Object[] args) {
		int tag = (int) args[0];
		Object[] tm = new Object[2];
		tm[1] = null;
		tm[0] = tag;
		scheduleReadTimeout(tm);
	}

	void resumeRead(Object[] args) {
		if (readCallback == null) {
			return;
		}
		Object[] y2 = new Object[1];
		y2[0] = currentBuffer;
		completeRead(y2);
	}

	public int getConnectionId(Object[] args) {
		return connectionId;
	}

	public synchronized void read(Object[] args) {
		Callback cb = (Callback) args[0];
		Object[] tm = new Object[2];
		tm[1] = cb;
		tm[0] = 0;
		readWithTimeout(tm);
	}

	public synchronized void readWithTimeout(Object[] args) {
		int timeoutMs = (int) args[0];
		Callback callback = (Callback) args[1];
		Object[] y = new Object[3];
		y[0] = null;
		y[1] = timeoutMs;
		y[2] = callback;
		readInto(y);
	}

	boolean isWriteExpired(Object[] args) {
		if (writeCallback == null) {
			return false;
		}
		long now = (long) args[0];
		if (writeDeadline == 0) {
			return false;
		}
		return now > writeDeadline;
	}

	void addCredit(Object[] args) {
		int amount = (int) args[0];
		credit += amount;

		Object[] y = new Object[0];
		deliverRead(y);
	}

	void checkDeadlines(Object[] args) {
		long now = (long) args[0];
		if (isWriteExpired(new Object[]{now})) {
			Object[] y2 = new Object[1];
			y2[0] = new TimeoutException();
			failWriteCallback(y2);
		}
		if (isReadExpired(new Object[]{now})) {
			manager.removeFinishedFrame(new Object[]{connectionId});
			Object[] y2 = new Object[1];
			y2[0] = new TimeoutException();
			failReadCallback(y2);
		}
	}

	void onError(Object[] args) {
		IOException e = (IOException) args[0];
		Object[] y1 = new Object[2];
		y1[0] = this;
		y1[1] = e;
		System.out.println(MessageFormat.format(messages[1], y1));
		Object[] y2 = new Object[2];
		y2[0] = this;
		y2[1] = e;
		NioSocketConnection.logger.log(Level.FINE, messages[0], y2);
		error = e;
		Object[] y4 = new Object[0];
		fireCallbacks(y4);
	}

	public synchronized void write(Object[] args) {
		Callback cb = (Callback) args[1];
		ByteBuffer buf = (ByteBuffer) args[0];
		Object[] y = new Object[4];
		y[0] = buf;
		y[1] = 0;
		y[2] = 100;
		y[3] = cb;
		writeWithTimeout(y);
	}

	boolean isReadExpired(Object[] args) {
		if (readCallback == null) {
			return false;
		}
		long now = (long) args[0];

		if (readDeadline == 0) {
			return false;
		}
		return now > readDeadline;
	}

	public synchronized void writeWithTimeout(final Object[] args) {
		ByteBuffer buf = (ByteBuffer) args[0];
		int timeoutMs = (int) args[1];
		int tag = (int) args[2];
		Callback callback = (Callback) args[3];
		try {
			this.manager.reactor.submit(new Object[]{new ScheduleReadTask(this, buf, timeoutMs, tag, callback)});
		} catch (ClosedChannelException e) {
			Object[] y2 = new Object[2];
			y2[0] = e;
			y2[1] = this;
			callback.onFailure(y2);
		}
	}

	public synchronized void readInto(final Object[] args) {
		final ByteBuffer buffer = (ByteBuffer) args[0];
		int timeoutMs = (int) args[1];
		Callback callback = (Callback) args[2];
		try {
			this.manager.reactor.submit(new Object[]{new WriteTask(this, buffer, timeoutMs, callback)});
		} catch (ClosedChannelException e) {
			Object[] y2 = new Object[2];
			y2[0] = e;
			y2[1] = this;
			callback.onFailure(y2);
		}
	}

	@Override
	public String toString() {
		return messages[4] + connectionId + "";
	}

	public synchronized void scheduleReadTimeout(final Object[] args) {
		int tm = (int) args[0];
		final Callback cb = (Callback) args[1];
		try {
			this.manager.reactor.submit(new Object[]{new DeferredCall(this, tm, cb)});
		} catch (ClosedChannelException e) {
			if (cb != null) {
				Object[] y2 = new Object[2];
				y2[0] = e;
				y2[1] = this;
				cb.onFailure(y2);
			}
		}
	}
}

/*
 * Tracks one flow-controlled stream of a NioSocketConnection, holding at most one pending read and
 * one pending write, each with its own callback and optional deadline. The public read and write
 * methods only submit tasks to the manager's reactor, and the static dispatch methods unpack those
 * arguments into readInternal, writeInternal or retryWrite. Incoming bytes arrive through onData
 * and either complete the waiting read or collect in stagingBuffer. The receive window drives
 * window updates, and send credit gates sendData. checkDeadlines expires pending operations, while
 * onError records an IOException that fails both callbacks and every later request.
 */
package com.pelsavel.net;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.text.MessageFormat;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

public class ChannelWriter {
	/**
	 * Caller-supplied destination for the pending read; null means the read is delivered from
	 * staging or from the incoming buffer itself.
	 */
	ByteBuffer pendingBuffer;
	int priority;
	Callback readCallback;
	Callback writeCallback;
	/**
	 * Absolute System.currentTimeMillis time after which the pending write expires; 0 means no
	 * deadline, and readDeadline follows the same rule.
	 */
	long writeDeadline;
	long readDeadline;
	/**
	 * Set by onError and never cleared here, so every later read, write or retry fails with it.
	 */
	IOException error;
	/**
	 * Received bytes that no read has consumed, kept in write mode between calls (position equals
	 * bytes held) and flipped only while being drained.
	 */
	ByteBuffer stagingBuffer;
	ByteBuffer currentBuffer;
	int connectionId;
	private NioSocketConnection manager;
	int windowSize;
	/**
	 * Remaining receive allowance, lowered by each onData and raised by windowSize in
	 * requestWindow; credit is the send allowance, lowered in deliverWrite and raised in
	 * addCredit.
	 */
	int window;
	int credit;
	public static boolean debug;
	static boolean stateFlag;
	private static final String[] messages;

	// Decodes the obfuscated message table.
	static {
		// Five slots: indices 0 and 1 are used by onError, 2 and 3 by onTimeout, and 4 by
		// toString.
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

	/**
	 * Window and send credit both start full, so windowSize 65535 gives window 65535 and credit
	 * 65535.
	 */
	ChannelWriter(final int connectionId, final NioSocketConnection manager,
				  final int windowSize) {
		this.connectionId = connectionId;
		this.manager = manager;
		this.windowSize = windowSize;
		this.credit = windowSize;
		this.window = windowSize;
	}

	/**
	 * Clears writeCallback before invoking it so the callback can start a new write without
	 * hitting the busy check in writeInternal; a write must be pending.
	 */
	private void failWriteCallback(Object[] args) {
		Throwable t = (Throwable) args[0];
		Callback callback = writeCallback;
		writeCallback = null;
		callback.onFailure(new Object[]{t, this});
	}

	/**
	 * Arguments arrive as writer, buffer, timeoutMs and callback, and are repacked as buffer,
	 * timeoutMs and callback for readInternal.
	 */
	static void dispatchReadInternal(Object[] args) {
		ChannelWriter channelWriter = (ChannelWriter) args[0];
		int timeoutMs = (int) args[2];
		Callback callback = (Callback) args[3];
		ByteBuffer buffer = (ByteBuffer) args[1];
		channelWriter.readInternal(new Object[]{buffer, timeoutMs, callback});
	}

	private void failReadCallback(Object[] args) {
		Throwable t = (Throwable) args[0];
		Callback callback = readCallback;
		readCallback = null;
		callback.onFailure(new Object[]{t, this});
	}

	/**
	 * With an error recorded it fails the callback and, when mode is 0, stops there. Otherwise it
	 * resets the stream with the code through onTimeout and reports success with a null buffer; a
	 * null callback is tolerated.
	 */
	private void retryWrite(Object[] args) {
		int code = (int) args[0];
		Callback callback = (Callback) args[1];
		int mode = NioSocketConnection.mode;
		if (error != null) {
			if (callback == null) {
				return;
			}
			callback.onFailure(new Object[]{error, this});
			if (mode == 0) {
				return;
			}
		}
		onTimeout(new Object[]{code});
		if (callback != null) {
			callback.onSuccess(new Object[]{null, this});
		}
	}

	/**
	 * Fails whichever of the pending read and write exist with the recorded error, each helper
	 * clearing its callback first.
	 */
	private void fireCallbacks(Object[] args) {

		if (readCallback != null) {
			failReadCallback(new Object[]{error});
		}
		if (writeCallback != null) {
			failWriteCallback(new Object[]{error});
		}
	}

	/**
	 * Appends all remaining bytes to staging, growing it as needed; exceptions are only printed,
	 * so onData carries on.
	 */
	private void writeToStaging(Object[] args) {
		ByteBuffer buffer = (ByteBuffer) args[0];
		try {
			ensureStaging(new Object[]{buffer.remaining()}).put(buffer);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends only while a write is pending and credit is not negative. Credit can go below zero:
	 * credit 100 with 300 bytes left becomes -200, and sending waits until addCredit brings it
	 * back to zero or more.
	 */
	private void deliverWrite(Object[] args) {
		if (writeCallback == null) {
			return;
		}
		if (credit < 0) {
			return;
		}
		credit -= currentBuffer.remaining();
		manager.sendData(new Object[]{connectionId, priority, currentBuffer});
	}

	/**
	 * Prints and logs the code, asks the manager to reset the stream, then fails both pending
	 * callbacks with a ProtocolException carrying the same code.
	 */
	private void onTimeout(Object[] args) {
		int code = (int) args[0];
		System.out.println(MessageFormat.format(messages[2], this,
				Integer.valueOf(code)));
		NioSocketConnection.logger.log(Level.FINE, messages[3], new Object[]{this, Integer.valueOf(code)});
		manager.resetStream(new Object[]{connectionId, code});
		failWithTimeout(new Object[]{code});
	}

	/**
	 * The first allocation is config.bufferSize, or needed when larger: bufferSize 4096 and needed
	 * 10000 allocates 10000. Later calls grow the buffer through SslBuffers.ensureRemaining only
	 * when fewer than needed bytes remain.
	 */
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
			stagingBuffer = SslBuffers.ensureRemaining(new Object[]{stagingBuffer, needed});
		}
		return stagingBuffer;
	}

	/**
	 * Checks for a busy write, a recorded error and an empty buffer, in that order. With mode 0
	 * each failure returns; otherwise execution falls through. Success records the callback,
	 * deadline and priority, then tries to send at once.
	 */
	private void writeInternal(Object[] args) {
		ByteBuffer buffer = (ByteBuffer) args[0];
		int timeoutMs = (int) args[1];
		int priority = (int) args[2];
		Callback callback = (Callback) args[3];
		int mode = NioSocketConnection.mode;
		if (writeCallback != null) {
			callback.onFailure(new Object[]{new HandshakeStateException(), this});
			if (mode == 0) {
				return;
			}
		}
		if (error != null) {
			callback.onFailure(new Object[]{error, this});
			if (mode == 0) {
				return;
			}
		}
		if (buffer.remaining() <= 0) {
			callback.onFailure(new Object[]{new BufferUnderflowException(), this});
			if (mode == 0) {
				return;
			}
		}
		writeCallback = callback;
		long timeoutAt;
		// timeoutMs 500 at time T gives deadline T+500; zero or negative means no deadline.
		if (timeoutMs > 0) {
			timeoutAt = System.currentTimeMillis() + timeoutMs;
		} else {
			timeoutAt = 0;
		}
		writeDeadline = timeoutAt;
		this.priority = priority;
		currentBuffer = buffer;
		deliverWrite(new Object[0]);
	}

	static void dispatchRetryWrite(Object[] args) {
		ChannelWriter channelWriter = (ChannelWriter) args[0];
		int code = (int) args[1];
		Callback callback = (Callback) args[2];
		channelWriter.retryWrite(new Object[]{code, callback});
	}

	/**
	 * Clears readCallback before invoking it so the callback may issue the next read.
	 */
	private void completeRead(Object[] args) {
		ByteBuffer received = (ByteBuffer) args[0];
		Callback callback = readCallback;
		readCallback = null;
		callback.onSuccess(new Object[]{received, this});
	}

	/**
	 * Rejects a second concurrent read and a full destination. Staged bytes are handed over at
	 * once; only otherwise is the read registered and window possibly requested.
	 */
	private void readInternal(Object[] args) {
		ByteBuffer buffer = (ByteBuffer) args[0];
		int timeoutMs = (int) args[1];
		Callback callback = (Callback) args[2];
		int mode = NioSocketConnection.mode;
		if (readCallback != null) {
			callback.onFailure(new Object[]{new SslStateException(), this});
			return;
		}
		if (buffer != null && buffer.remaining() == 0) {
			callback.onFailure(new Object[]{new BufferUnderflowException(), this});
			return;
		}
		if (stagingBuffer != null) {
			// The flip and the compact after the callback drop consumed bytes and return staging
			// to write mode.
			stagingBuffer.flip();
			if (stagingBuffer.remaining() > 0) {
				if (buffer != null) {
					SslBuffers.putAsMuchAsFits(new Object[]{buffer, stagingBuffer});
					// With mode nonzero, the callback receives staging itself rather than the
					// filled destination.
					if (mode != 0) {
						buffer = stagingBuffer;
					}
				} else {
					buffer = stagingBuffer;
				}
				callback.onSuccess(new Object[]{buffer, this});
				stagingBuffer.compact();
				return;
			}
			stagingBuffer.compact();

		}
		// Checked after staging, so bytes received before the error are still delivered.
		if (error != null) {
			callback.onFailure(new Object[]{error, this});
			return;

		}
		readCallback = callback;
		long timeoutAt = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs
				: 0;
		readDeadline = timeoutAt;
		pendingBuffer = buffer;
		requestWindow(new Object[0]);
	}

	private void requestWindow(Object[] args) {
		// Sends one windowSize increment when the window is used up and a read waits, so window
		// -10 becomes windowSize-10.
		if (window <= 0 && readCallback != null) {
			manager.sendWindowUpdate(new Object[]{connectionId, windowSize});
			window += windowSize;

		}
	}

	private void completeWrite(Object[] args) {
		ByteBuffer buffer = (ByteBuffer) args[0];
		Callback callback = writeCallback;
		writeCallback = null;
		callback.onSuccess(new Object[]{buffer, this});
	}

	/**
	 * Arguments arrive as writer, buffer, timeoutMs, priority and callback.
	 */
	static void dispatchWriteInternal(Object[] args) {
		ChannelWriter channelWriter = (ChannelWriter) args[0];
		int priority = (int) args[3];
		int timeoutMs = (int) args[2];
		Callback callback = (Callback) args[4];
		ByteBuffer buffer = (ByteBuffer) args[1];
		channelWriter.writeInternal(new Object[]{buffer, timeoutMs, priority, callback});
	}

	void onData(Object[] args) {
		ByteBuffer buffer = (ByteBuffer) args[0];
		int mode = NioSocketConnection.mode;
		// The window is charged before any delivery, even when the bytes are only staged.
		window -= buffer.remaining();
		requestWindow(new Object[0]);
		if (readCallback == null) {
			writeToStaging(new Object[]{buffer});
			return;
		}
		// Without a destination, any staged bytes absorb the new data and staging is delivered
		// whole; otherwise the incoming buffer is delivered directly.
		if (pendingBuffer == null) {
			if (stagingBuffer != null) {
				writeToStaging(new Object[]{buffer});
				stagingBuffer.flip();
				completeRead(new Object[]{stagingBuffer});
				stagingBuffer.compact();
				if (mode == 0) {
					return;
				}
			}
			completeRead(new Object[]{buffer});
			if (mode == 0) {
				return;
			}
		}
		// Staged bytes are copied first so the reader sees data in arrival order.
		if (stagingBuffer != null
				&& stagingBuffer.position() > 0) {
			stagingBuffer.flip();
			SslBuffers.putAsMuchAsFits(new Object[]{pendingBuffer, stagingBuffer});
			stagingBuffer.compact();
		}
		if (pendingBuffer.remaining() > 0) {
			SslBuffers.putAsMuchAsFits(new Object[]{pendingBuffer, buffer});
		}
		// Whatever did not fit in the destination is kept for the next read.
		if (buffer.remaining() > 0) {
			writeToStaging(new Object[]{buffer});
		}
		// Flipped for the callback and compacted afterwards, so the caller's buffer returns to
		// write mode.
		pendingBuffer.flip();
		completeRead(new Object[]{pendingBuffer});
		pendingBuffer.compact();
	}

	void failWithTimeout(Object[] args) {
		int code = (int) args[0];
		// A timeout code becomes a ProtocolException and takes the same path as any other
		// IOException.
		onError(new Object[]{new ProtocolException(code)});
	}

	public synchronized void scheduleTimeout(Object[] args) {
		int code = (int) args[0];
		// Same as scheduleReadTimeout with no callback.
		scheduleReadTimeout(new Object[]{code, null});
	}

	void resumeWrite(Object[] args) {
		if (writeCallback == null) {
			return;
		}
		// Completes the pending write with currentBuffer; does nothing when no write is pending.
		completeWrite(new Object[]{currentBuffer});
	}

	public int getConnectionId(Object[] args) {
		return connectionId;
	}

	public synchronized void read(Object[] args) {
		Callback cb = (Callback) args[0];
		// Reads with no timeout and no destination buffer.
		readWithTimeout(new Object[]{0, cb});
	}

	public synchronized void readWithTimeout(Object[] args) {
		int timeoutMs = (int) args[0];
		Callback callback = (Callback) args[1];
		readInto(new Object[]{null, timeoutMs, callback});
	}

	/**
	 * False without a pending read or a deadline; otherwise true only when now is strictly past
	 * readDeadline.
	 */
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

	void addCredit(Object[] args) {
		int amount = (int) args[0];
		credit += amount;

		// Raising credit may unblock a write that deliverWrite held back.
		deliverWrite(new Object[0]);
	}

	void checkDeadlines(Object[] args) {
		long now = (long) args[0];
		if (isReadExpired(new Object[]{now})) {
			failReadCallback(new Object[]{new TimeoutException()});
		}
		if (isWriteExpired(new Object[]{now})) {
			// A timed-out write also has its frame removed by the manager before the callback
			// fails.
			manager.removeFinishedFrame(new Object[]{connectionId});
			failWriteCallback(new Object[]{new TimeoutException()});
		}
	}

	void onError(Object[] args) {
		IOException e = (IOException) args[0];
		System.out.println(MessageFormat.format(messages[1], new Object[]{this, e}));
		NioSocketConnection.logger.log(Level.FINE, messages[0], new Object[]{this, e});
		// Stored before callbacks fire, so any request a callback makes fails with this error.
		error = e;
		fireCallbacks(new Object[0]);
	}

	public synchronized void write(Object[] args) {
		Callback cb = (Callback) args[1];
		ByteBuffer buf = (ByteBuffer) args[0];
		// Plain write: no timeout and priority 100.
		writeWithTimeout(new Object[]{buf, 0, 100, cb});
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

	public synchronized void writeWithTimeout(final Object[] args) {
		ByteBuffer buf = (ByteBuffer) args[0];
		int timeoutMs = (int) args[1];
		int priority = (int) args[2];
		Callback callback = (Callback) args[3];
		try {
			// Only queues the work on the reactor; a ClosedChannelException fails the callback at
			// once on the calling thread.
			this.manager.reactor.submit(new Object[]{new ScheduleReadTask(this, buf, timeoutMs, priority, callback)});
		} catch (ClosedChannelException e) {
			callback.onFailure(new Object[]{e, this});
		}
	}

	public synchronized void readInto(final Object[] args) {
		final ByteBuffer buffer = (ByteBuffer) args[0];
		int timeoutMs = (int) args[1];
		Callback callback = (Callback) args[2];
		try {
			this.manager.reactor.submit(new Object[]{new WriteTask(this, buffer, timeoutMs, callback)});
		} catch (ClosedChannelException e) {
			callback.onFailure(new Object[]{e, this});
		}
	}

	@Override
	public String toString() {
		// messages[4] followed by the connection id.
		return messages[4] + connectionId + "";
	}

	public synchronized void scheduleReadTimeout(final Object[] args) {
		int code = (int) args[0];
		final Callback cb = (Callback) args[1];
		try {
			this.manager.reactor.submit(new Object[]{new DeferredCall(this, code, cb)});
		} catch (ClosedChannelException e) {
			// A null callback is allowed here, so a closed channel is then ignored.
			if (cb != null) {
				cb.onFailure(new Object[]{e, this});
			}
		}
	}
}

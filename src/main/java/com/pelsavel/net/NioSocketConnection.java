package com.pelsavel.net;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

/**
 * NIO socket connection with optional SSL via SSLEngine.
 */
public class NioSocketConnection implements SelectableHandler, VoidCallback {
	private static final String[] strings;
	public static final Logger logger;
	static int loopFlag;
	static int mode;

	// Frame header: type(1) + payload length(4) + stream id(4)
	private static final int WHEADER_LEN = 9;

	private static final int TYPE_RST = 1;
	private static final int TYPE_DATA = 2;
	private static final int TYPE_WINDOW_UPDATE = 3;
	private static final int TYPE_ACK = 4;

	// Fields
	final BufferConfig config;
	final NioReactor reactor;
	private final SocketChannel channel;
	private final SelectionKey key;
	private int state;
	private final SSLEngine engine;

	// Buffers: appIn holds decrypted input, plainOut serialized frames,
	// netIn / netOut raw socket data.
	private ByteBuffer appIn, plainOut;
	private ByteBuffer netIn, netOut;

	private HashMap streams; // Integer -> ChannelWriter
	private LinkedList waitingStreams;
	private PriorityQueue frameQueue;
	private PacketReader decoder;
	private PacketHandler listener;
	private Callback callback;
	private long deadline;
	private boolean closed;
	private IOException failure;
	private int nextSequence;
	private long lastActivity;
	private boolean stalled;

	static {
		String[] decoded = new String[17];
		int length = ""
				.length();
		char chunkLen = '\r';
		int index = 0;
		String data = "";
		int pos = -1;
		outer: while (true) {
			pos++;
			String chunk = data.substring(pos, pos + chunkLen);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				for (int j = 0; charCount > j; j++) {
					char ch = chars[j];
					int keyByte;
					switch (j % 7) {
						case 0:
							keyByte = 20;
							break;
						case 1:
							keyByte = 117;
							break;
						case 2:
							keyByte = 112;
							break;
						case 3:
							keyByte = 76;
							break;
						case 4:
							keyByte = 116;
							break;
						case 5:
							keyByte = 109;
							break;
						default:
							keyByte = 32;
							break;
					}
					chars[j] = (char) (ch ^ keyByte);
				}
				String value = new String(chars).intern();
				if (pass != 0) {
					int next = index + 1;
					decoded[index] = value;
					pos += chunkLen;
					if (pos < length) {
						chunkLen = data.charAt(pos);
						index = next;
						break;
					}
					data = "";
					length = ""
							.length();
					index = next;
					pos = -1;
					chunkLen = '(';
				} else {
					int next = index + 1;
					decoded[index] = value;
					pos += chunkLen;
					if (pos >= length) {
						strings = decoded;
						logger = Logger.getLogger(NioSocketConnection.strings[10]);
						break outer;
					}
					chunkLen = data.charAt(pos);
					index = next;
				}
				pos++;
				chunk = data.substring(pos, pos + chunkLen);
				pass = 0;
			}
		}
	}

	private NioSocketConnection(BufferConfig config, NioReactor reactor,
	                            SocketChannel channel, boolean state,
	                            SSLEngine engine) throws IOException {
		this.config = config;
		this.reactor = reactor;
		this.channel = channel;
		this.engine = engine;
		if (engine != null) {
			// Verify handshake completed before using the engine.
			SSLEngineResult.HandshakeStatus handshakeStatus = engine.getHandshakeStatus();
			if (handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED
			 && handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
				throw new IOException(strings[6]);
			}

			// Allocate SSL buffers sized to actual packet/app sizes
			SSLSession session = engine.getSession();
			appIn = ByteBuffer.allocate(session.getApplicationBufferSize());
			plainOut = ByteBuffer.allocate(config.sendBufferSize + WHEADER_LEN);
			netIn = ByteBuffer.allocate(session.getPacketBufferSize());
			netOut = ByteBuffer.allocate(session.getPacketBufferSize());
		} else {
			// Non-SSL: only need net buffers
			netIn = ByteBuffer.allocate(config.sendBufferSize + WHEADER_LEN);
			plainOut = ByteBuffer.allocate(config.sendBufferSize + WHEADER_LEN);
		}
		key = reactor.register(new Object[]{channel, SelectionKey.OP_READ, this});
		this.state = state ? 1 : 0;
		streams = new HashMap();
		waitingStreams = new LinkedList();
		frameQueue = new PriorityQueue();
		decoder = new PacketReader(config.sendBufferSize);
		listener = new PacketHandler(this);
		lastActivity = System.currentTimeMillis();
	}

	/** Creates an authenticated connection. */
	public static NioSocketConnection create(Object[] os) throws IOException {
		BufferConfig config = (BufferConfig) os[0];
		NioReactor reactor = (NioReactor) os[1];
		SocketChannel channel = (SocketChannel) os[2];
		SSLEngine engine = (SSLEngine) os[3];
		return new NioSocketConnection(config, reactor, channel, true/*authenticated*/, engine);
	}

	// ---- Static accessors used by the connection's tasks ----

	static void doEnqueueStream(Object[] os) throws IOException {
		((NioSocketConnection) os[0]).enqueueStream((ChannelWriter) os[1]);
	}

	static void doQueueFrame(Object[] os) {
		((NioSocketConnection) os[0]).queueFrame((SortableBuffer) os[1]);
	}

	static int addToState(Object[] os) {
		NioSocketConnection connection = (NioSocketConnection) os[0];
		int delta = (Integer) os[1];
		return connection.state += delta;
	}

	static LinkedList getWaitingStreams(Object[] os) {
		return ((NioSocketConnection) os[0]).waitingStreams;
	}

	static long setDeadline(Object[] os) {
		return ((NioSocketConnection) os[0]).deadline = (Long) os[1];
	}

	static HashMap getStreams(Object[] os) {
		return ((NioSocketConnection) os[0]).streams;
	}

	static Callback getCallback(Object[] os) {
		return ((NioSocketConnection) os[0]).callback;
	}

	static boolean isClosed(Object[] os) {
		return ((NioSocketConnection) os[0]).closed;
	}

	static int getState(Object[] os) {
		return ((NioSocketConnection) os[0]).state;
	}

	static boolean setStalled(Object[] os) {
		return ((NioSocketConnection) os[0]).stalled = (Boolean) os[1];
	}

	static IOException getFailure(Object[] os) {
		return ((NioSocketConnection) os[0]).failure;
	}

	static Callback setCallback(Object[] os) {
		return ((NioSocketConnection) os[0]).callback = (Callback) os[1];
	}

	static SelectionKey getKey(Object[] os) {
		return ((NioSocketConnection) os[0]).key;
	}

	/** Enqueue a write frame and flush to socket. Batches all queued frames. */
	private void queueFrame(SortableBuffer frame) {
		enqueueFrame(frame);
		flushQuietly();
	}

	/** Flush pending writes; an I/O failure closes the connection. */
	private void flushQuietly() {
		try {
			flushWrites();
		} catch (IOException e) {
			closeWithError(e);
		}
	}

	/** Fail all active streams with the given IOException. */
	private void failStreams(IOException e) {
		Iterator it = streams.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			((ChannelWriter) entry.getValue()).onError(new Object[]{e});
		}
		streams.clear();
	}

	/** Read available data from socket (non-SSL). Returns netIn or null. */
	private ByteBuffer readPlainBytes() throws IOException {
		netIn.clear();
		int count = channel.read(netIn);
		if (count == -1) { // Check end-of-stream before zero-bytes
			throw new EOFException();
		}
		if (count == 0) {
			return null;
		}
		return netIn;
	}

	/** Read and decrypt data from socket (SSL). Returns appIn or null. */
	private ByteBuffer readDecrypted() throws IOException {
		appIn.clear();
		int count = channel.read(netIn);
		if (count == -1) {
			throw new EOFException();
		}
		if (count == 0) {
			return null;
		}
		netIn.flip();
		while (netIn.hasRemaining() && appIn.hasRemaining()) {
			SSLEngineResult result = engine.unwrap(netIn, appIn);
			switch (result.getStatus()) {
				case OK:
					continue;
				case BUFFER_OVERFLOW: // expand appIn
					appIn = SslBuffers.ensureAppCapacityAndPut(new Object[]{engine, appIn});
					continue;
				case BUFFER_UNDERFLOW: // packet not fully read
					// Compact netIn for next read
					netIn.compact();
					if (netIn.remaining() < engine.getSession().getPacketBufferSize()) {
						netIn = SslBuffers.ensurePacketCapacityAndPut(new Object[]{engine, netIn});
					}
					return appIn;
				case CLOSED: // peer closed secure connection
					throw new EOFException();
				default:
					throw new IllegalStateException();
			}
		}
		netIn.compact();
		return appIn;
	}

	/**
	 * Write pending frames to channel.
	 * Serializes frames from frameQueue into plainOut and writes them,
	 * repeating while the queue still holds frames.
	 */
	private void flushWrites() throws IOException {
		while (true) {
			writePendingFrames();

			final ByteBuffer toWrite;
			if (engine != null) {
				plainOut.flip();
				// Wrap plainOut into netOut for SSL outbound
				while (plainOut.hasRemaining()) {
					SSLEngineResult result = engine.wrap(plainOut, netOut);
					switch (result.getStatus()) {
						case OK:
							break;
						case BUFFER_OVERFLOW: // expand netOut
							netOut = SslBuffers.ensureAppCapacityAndPut(new Object[]{engine, netOut});
							break;
						case BUFFER_UNDERFLOW:
							throw new IllegalStateException();
						case CLOSED:
							throw new EOFException();
						default:
							throw new IllegalStateException();
					}
				}
				// Wrap complete — clear plainOut for reuse
				plainOut.clear();
				toWrite = netOut;
			} else {
				toWrite = plainOut;
			}
			toWrite.flip();
			int remaining = toWrite.remaining();
			if (remaining == 0) {
				toWrite.clear();
				key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE); // stop after drain
				return;
			}
			int written = channel.write(toWrite);
			if (written <= 0) {
				// Channel is full — keep OP_WRITE, trigger when ready
				SslBuffers.prepareForWrite(new Object[]{toWrite});
				break;
			}
			if (written == remaining) {
				toWrite.clear();
				if (!frameQueue.isEmpty()) {
					// Loop back to write more frames from queue
					continue;
				}
				key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
				return;
			}
			// Partial write — trigger when ready
			toWrite.compact();
			break;
		}
		key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
	}

	/** Pass the current time to every active stream. */
	private void notifyStreamsTime(long now) {
		Iterator it = streams.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			((ChannelWriter) entry.getValue()).checkDeadlines(new Object[]{now});
		}
	}

	/** Retire a stream from the active set. */
	void closeStream(Object[] os) {
		ChannelWriter writer = (ChannelWriter) os[0];
		writer.failWithTimeout(new Object[]{((Integer) os[1]).intValue()});
		streams.remove(Integer.valueOf(writer.connectionId));
	}

	/** Forget a known stream and send a reset frame for it. */
	void resetStream(Object[] os) {
		int streamId = (Integer) os[0];
		int errorCode = (Integer) os[1];
		if (streams.get(Integer.valueOf(streamId)) == null)
			return;
		streams.remove(Integer.valueOf(streamId));
		sendResetCode(new Object[]{streamId, errorCode});
	}

	/** Schedules a ConnectionTask on the reactor; the callback fails if the reactor is closed. */
	public synchronized void ping(Object[] os) {
		Callback callback = (Callback) os[0];
		try {
			reactor.close(new Object[]{new ConnectionTask(this, callback)});
		} catch (ClosedChannelException e) {
			callback.onFailure(new Object[]{e, null});
		}
	}

	/** Send WINDOW_UPDATE for a stream. Queues frame and flushes to channel. */
	void sendWindowUpdate(Object[] os) {
		int streamId = (Integer) os[0];
		int delta = (Integer) os[1];
		// WINDOW_UPDATE payload: delta(4)
		byte[] updateData = { (byte) (delta >> 24), (byte) (delta >> 16), (byte) (delta >> 8), (byte) delta };
		SortableBuffer frame = new SortableBuffer((byte) TYPE_WINDOW_UPDATE, streamId, 0, updateData);
		queueFrame(frame);
	}

	/** Close a stream by ID. If it is unknown, does nothing. */
	void closeStreamById(Object[] os) {
		int streamId = (Integer) os[0];
		int errorCode = (Integer) os[1];
		// Look up stream via connection map; null if already closed
		ChannelWriter writer = (ChannelWriter) streams.get(Integer.valueOf(streamId));
		if (writer == null)
			return;
		closeStream(new Object[]{writer, errorCode});
	}

	public synchronized void open(Object[] os) {
		Callback callback = (Callback) os[0];
		openStream(new Object[]{0, callback});
	}

	public synchronized void openStream(Object[] os) {
		int timeout = (Integer) os[0];
		Callback callback = (Callback) os[1];
		try {
			reactor.close(new Object[]{new CallbackTask(this, callback, timeout)});
		} catch (ClosedChannelException e) {
			callback.onFailure(new Object[]{e, null});
		}
	}

	@Override
	public void invoke(Object[] os) {
		SelectionKey key = (SelectionKey) os[0];
		if (closed) {
			return;
		}
		try {
			// Verify key validity before processing operations
			if (!key.isValid()) {
				throw new EOFException();
			}
			if (key.isReadable()) {
				handleRead();
				return;
			}
			if (key.isWritable()) {
				flushWrites();
			}
		} catch (IOException e) {
			e.printStackTrace();
			closeWithError(e);
		}
	}

	private void handleRead() throws IOException {
		ByteBuffer incoming;
		if (engine != null) {
			incoming = readDecrypted();
		} else {
			incoming = readPlainBytes();
		}
		if (incoming == null)
			return;
		lastActivity = System.currentTimeMillis();
		incoming.flip();
		decoder.feed(new Object[]{incoming, listener});
		incoming.clear();
	}

	@Override
	public String toString() {
		return strings[16] + channel.socket().getRemoteSocketAddress() + strings[5] + failure + "";
	}

	/** Queue a data frame and flush to channel. */
	void sendData(Object[] os) {
		int streamId = (Integer) os[0];
		int priority = (Integer) os[1];
		ByteBuffer buffer = (ByteBuffer) os[2];
		SortableBuffer frame = new SortableBuffer((byte) TYPE_DATA, streamId, priority, buffer);
		queueFrame(frame);
	}

	/** Send ACK flag for a stream. Queues frame and flushes to channel. */
	void sendAckFlag(Object[] os) {
		int streamId = (Integer) os[0];
		boolean ack = (Boolean) os[1];
		// ACK payload: flag(1)
		byte[] ackData = { (byte) (ack ? 1 : 0) };
		SortableBuffer frame = new SortableBuffer((byte) TYPE_ACK, streamId, 0, ackData);
		queueFrame(frame);
	}

	private void closeWithError(IOException e) {
		if (closed)
			return;
		System.out.println(MessageFormat.format(strings[13], this));
		logger.log(Level.INFO, strings[0], this);
		closed = true;
		failure = e;
		if (callback != null) {
			callback.onFailure(new Object[]{failure, null});
			callback = null;
		}
		failStreams(e);
		try {
			channel.close();
		} catch (IOException ex) {
			/* ignored */
		}
	}

	/** Remove a queued data frame of the given stream; returns true if one was removed. */
	boolean removeFinishedFrame(Object[] os) {
		int streamId = (Integer) os[0];
		Iterator iter = frameQueue.iterator();
		while (iter.hasNext()) {
			SortableBuffer f = (SortableBuffer) iter.next();
			if (f.streamId == streamId) {
				if (f.type == TYPE_DATA) {
					iter.remove();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Periodic tick: idle check, callback deadline check and stream deadline checks.
	 */
	@Override
	public void onTimer(Object[] os) {
		if (closed)
			return;

		long now = System.currentTimeMillis();

		// Idle timeout
		checkIdleTimeouts(new Object[]{now});

		// Callback deadline
		checkTimeout(now);

		// Stream deadlines
		notifyStreamsTime(now);
	}

	private void checkTimeout(long now) {
		if (this.callback == null || deadline == 0L) {
			return;
		}
		if (now > deadline) {
			callback.onFailure(new Object[]{new TimeoutException(), null});
			callback = null;
		}
	}

	/** Process pending frames from frameQueue. */
	private void writePendingFrames() {
		while (plainOut.remaining() >= WHEADER_LEN) {
			SortableBuffer frame = (SortableBuffer) frameQueue.poll();
			if (frame == null)
				return;

			// Serialize frame to plainOut
			int payloadLen = 0;
			if (frame.payload != null) {
				int dataAvail = frame.payload.remaining();
				payloadLen = dataAvail > config.sendBufferSize ? config.sendBufferSize : dataAvail;
			}
			int totalLen = WHEADER_LEN + payloadLen;
			if (plainOut.remaining() < totalLen) {
				// Can't fit full frame — push back and exit
				frameQueue.add(frame);
				return;
			}

			// Write header
			plainOut.put((byte) frame.type);
			plainOut.putInt(payloadLen);
			plainOut.putInt(frame.streamId);

			// Write data
			if (frame.payload != null) {
				int origLimit = frame.payload.limit();
				frame.payload.limit(frame.payload.position() + payloadLen);
				plainOut.put(frame.payload);
				frame.payload.limit(origLimit);
				// The rest of a payload longer than the send buffer goes out in the next pass
				if (frame.payload.hasRemaining())
					frameQueue.add(frame);
			}

			System.out.println(MessageFormat.format(strings[11], Short.valueOf(frame.type), Integer.valueOf(frame.streamId),
					Integer.valueOf(payloadLen), Integer.valueOf(frame.primaryKey)));
			logger.log(Level.FINE, strings[14], new Object[] { Short.valueOf(frame.type), Integer.valueOf(frame.streamId),
					Integer.valueOf(payloadLen), Integer.valueOf(frame.primaryKey) });

			// Notify the stream once its data has been fully serialized
			if (frame.type == TYPE_DATA && !frame.payload.hasRemaining()) {
				if (streams.get(Integer.valueOf(frame.streamId)) != null) {
					((ChannelWriter) streams.get(Integer.valueOf(frame.streamId))).resumeWrite(new Object[0]);
				}
			}
		}
	}

	void sendResetCode(Object[] os) {
		int streamId = (Integer) os[0];
		int errorCode = (Integer) os[1];
		byte[] resetData = { (byte) (errorCode >> 8), (byte) errorCode };
		SortableBuffer frame = new SortableBuffer((byte) TYPE_RST, streamId, 0, resetData);
		queueFrame(frame);
	}

	private void enqueueFrame(SortableBuffer frame) {
		// Stamp the frame with the next sequence number
		frame.secondaryKey = nextSequence++;

		frameQueue.add(frame);
	}

	private void enqueueStream(ChannelWriter writer) throws IOException {
		if (callback != null) {
			System.out.println(MessageFormat.format(strings[4], writer));
			logger.log(Level.INFO, strings[7], writer);
			callback.onSuccess(new Object[]{writer, null});
			callback = null;
			return;
		}
		if (config.mode > 0 && waitingStreams.size() >= config.mode) {
			throw new TunnelException(strings[8] + waitingStreams.size());
		}
		System.out.println(MessageFormat.format(strings[12], writer));
		logger.log(Level.INFO, strings[1], writer);
		waitingStreams.add(writer);
	}

	/**
	 * Check idle timeouts: a quiet connection is first marked stalled and sent an
	 * ACK flag; if it stays stalled too long it is closed.
	 */
	void checkIdleTimeouts(Object[] os) {
		long now = (Long) os[0];
		if (!config.enabled)
			return;

		if (!stalled) {
			if (now > lastActivity + config.readBufferSize) {
				// Connection just became stalled
				stalled = true;
				lastActivity = now;
				System.out.println(strings[3]);
				logger.log(Level.FINE, strings[2]);
				sendAckFlag(new Object[]{0, false});
			}
			return;
		}

		// Check if stalled connection has been quiet too long
		if (lastActivity > 0
				&& now > lastActivity + config.maxPacketSize) {
			System.out.println(MessageFormat.format(strings[15], Long.valueOf(lastActivity), Integer.valueOf(config.maxPacketSize)));
			logger.log(Level.FINE, strings[9], new Object[] { Long.valueOf(lastActivity), Integer.valueOf(config.maxPacketSize) });
			closeWithError(new ConnectionException());
		}
	}
}

/*
 * Wraps a SocketChannel in an SSLEngine and moves TLS records through the socket's blocking input
 * and output streams. connect waits for the channel to finish connecting, sizes four buffers from
 * the session and runs handshake. After that, readAppData and write unwrap and wrap application
 * data through those shared buffers, and the two stream getters hand this object to stream
 * adapters. netIn keeps received ciphertext between calls, so leftover bytes of one record carry
 * into the next unwrap. connect must run before any read or write, because the buffers are
 * allocated there.
 */
package com.pelsavel.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class SslChannel2 {

	private OutputStream outStream;
	private InputStream inStream;
	private Socket socket;
	
	/**
	 * Staging array for socket reads; its length follows netIn's capacity, so it is replaced
	 * whenever netIn grows.
	 */
	protected byte[] readBuffer;
	
	/**
	 * When positive, set as SO_TIMEOUT around each blocking read or write and reset to 0
	 * afterwards; zero or negative leaves no timeout.
	 */
	private final int timeout;
	private SSLEngine engine;
	private SocketChannel channel;
	public ByteBuffer netOut; // Contains SSL encrypted bytes to write to channel
	public ByteBuffer appIn; // Used when unwrapping
	/**
	 * Holds received ciphertext; between calls it stays in fill mode (cleared or compacted), which
	 * is why readers flip it first.
	 */
	public ByteBuffer netIn;
	public ByteBuffer appOut; // Used when wrapping (writing)

	
	public SslChannel2(SSLEngine engine, SocketChannel channel, int timeout) {
		this.engine = engine;
		this.channel = channel;
		this.timeout = timeout;
	}
	
	/**
	 * Completes the connection, allocates the SSL buffers and performs the
	 * handshake.
	 */
	public boolean connect(Object[] args) throws Exception {
		boolean lflag = flag;
		// Loops until finishConnect returns true; an exception from finishConnect propagates out
		// of connect.
		do {
			if (channel.finishConnect()) {
				break;
			}
			
		} while (true);

		engine.beginHandshake();
		socket = channel.socket();
		inStream = socket.getInputStream();
		outStream = socket.getOutputStream();
		SSLSession session = engine.getSession();
		// Application buffers hold one decrypted record and packet buffers one encrypted record,
		// both sized by the session.
		appOut = ByteBuffer.allocate(session.getApplicationBufferSize());
		netOut = ByteBuffer.allocate(session.getPacketBufferSize());
		appIn = ByteBuffer.allocate(session.getApplicationBufferSize());
		netIn = ByteBuffer.allocate(session.getPacketBufferSize());

		// Matching netIn's capacity lets a read of netIn.remaining() bytes always fit.
		readBuffer = new byte[netIn.capacity()];

		boolean res = handshake(new Object[] { channel, engine });
		if (lflag)
			ChannelWriter.debug = !ChannelWriter.debug;
		return res;
	}

	public InputStream getInputStream(Object[] args) {
		return new BufferInputStream(this, null);
	}

	public OutputStream getOutputStream(Object[] args) {
		return new BufferingOutputStream(this, null);
	}
	
	/**
	 * Reads at most the free space of the buffer in args[0] into readBuffer and appends it;
	 * returns the count, or -1 at end of stream. The buffer must be in fill mode.
	 */
	private int readPacket(Object[] args) throws IOException {
		int received;

		ByteBuffer tempIn = (ByteBuffer)args[0];
		if (timeout > 0)
			socket.setSoTimeout(timeout);
				
		received = inStream.read(readBuffer, 0, tempIn.remaining());
		
		if (timeout > 0)
			socket.setSoTimeout(0);
			
		// End of stream leaves the buffer untouched; callers check the result
		if (received > 0)
			tempIn.put(readBuffer, 0, received);

		return received;
	}

	/**
	 * Static accessor that expects the SslChannel2 as args[0].
	 */
	static Socket getSocket(Object[] args) {
		SslChannel2 channel = (SslChannel2)args[0];
		return channel.socket;
	}

	// Control flag that alters the flow of the I/O methods; toggled by
	// readAppData
	public static boolean flag = false;
	
	/**
	 * Returns appIn flipped for reading, holding the plaintext of one successful unwrap; the next
	 * call clears it, so callers must consume it first. netIn is flipped for unwrapping and
	 * compacted back to fill mode before more data is read. End of stream closes the engine and
	 * channel and throws EOFException.
	 */
	public ByteBuffer readAppData(Object[] args) throws IOException {
		boolean lflag = flag;
		int readBytes;

		SSLEngineResult.Status status;

		appIn.clear();
		netIn.flip();

		while (true) {
			if (netIn.hasRemaining()) {
				SSLEngineResult unwrapResult = engine.unwrap(netIn, appIn);
				if (lflag) {
					break;
				}
				status = unwrapResult.getStatus();
				switch (status) {
				case OK:
					netIn.compact();
					appIn.flip();
					return appIn;
				// The buffered bytes form only part of a record: compact keeps them, netIn grows
				// if the session's packet size now exceeds it, more bytes are read behind them,
				// and the flip readies another unwrap.
				case BUFFER_UNDERFLOW:
					netIn.compact();
					if (engine.getSession().getPacketBufferSize() > netIn.capacity()) {
						netIn = SslBuffers.ensurePacketCapacityAndPut(new Object[]{engine, netIn});
						readBuffer = new byte[netIn.capacity()];
					}

					readBytes = readPacket(new Object[] { netIn });

					if (readBytes < 0) {
						closeSsl(new Object[] { channel, engine });
						throw new EOFException();
					}

					netIn.flip();
					continue;
				// appIn is too small for the record; it is enlarged and the same input is
				// unwrapped again.
				case BUFFER_OVERFLOW:
					appIn = SslBuffers.ensureAppBuffer(new Object[]{engine, appIn});
					continue;
				// The peer has closed the session; closeChannel sends this side's closure and
				// closes the socket.
				case CLOSED:
					closeChannel(new Object[] { channel, engine });
					throw new EOFException();
				default:
					throw new IllegalStateException();
				}
			}

			// Reached only with no buffered ciphertext: netIn starts empty, one chunk is read, and
			// a fresh call flips and unwraps it.
			netIn.clear();

			readBytes = readPacket(new Object[] { netIn });

			if (readBytes < 0) {
				closeSsl(new Object[] { channel, engine });
				throw new EOFException();
			}
			break;
		}

		// Unwrapping starts over with the freshly read data
		ByteBuffer buffer = readAppData(new Object[0]);
		if (ChannelWriter.debug)
			flag = !lflag;
		return buffer;
	}

	/**
	 * Closes outbound so the handshake loop can wrap and send the closure message; the channel is
	 * closed even if that loop throws.
	 */
	protected void closeChannel(Object[] args) throws IOException {

		SocketChannel channel = (SocketChannel)args[0];
		SSLEngine engine = (SSLEngine)args[1];
		engine.closeOutbound();
		try {
			handshake(new Object[] { channel, engine });
		} finally {
			channel.close();
		}
	}
	
	
	/**
	 * closeInbound can throw when the peer ended without a closure message; that is ignored so the
	 * channel still gets closed.
	 */
	protected void closeSsl(Object[] args) throws IOException {

		SocketChannel channel = (SocketChannel)args[0];
		SSLEngine engine = (SSLEngine)args[1];
		
		try {
			engine.closeInbound();
		} catch (Exception exc) {
		}
		closeChannel(new Object[] { channel, engine });
	}

	/**
	 * Drives the engine by its handshake status and returns true on FINISHED or NOT_HANDSHAKING.
	 * It returns false when end of stream arrives with both directions done, or when unwrap
	 * reports CLOSED with outbound already done. closeChannel also uses it to flush closure
	 * messages. Both packet buffers start cleared, and netIn stays in fill mode between
	 * iterations.
	 */
	protected boolean handshake(Object[] args) throws IOException {

		SocketChannel channel = (SocketChannel)args[0];
		SSLEngine engine = (SSLEngine)args[1];
		SSLEngineResult result = null;
		SSLEngineResult.HandshakeStatus handshakeStatus = engine.getHandshakeStatus();

		netOut.clear();
		netIn.clear();
		
		boolean lflag = flag;
		loop:
		while (handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED) {

			if (handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
				break;
			}
			switch (handshakeStatus) {

			// Delegated tasks run inline on the calling thread before the status is read again.
			case NEED_TASK:
				Runnable task;
				while ((task = engine.getDelegatedTask()) != null) {
					task.run();
					if (lflag)
						throw new IllegalStateException();
				}
				handshakeStatus = engine.getHandshakeStatus();
				if (!lflag)
					continue;
				throw new IllegalStateException();

			case NEED_WRAP:
				netOut.clear();
				try {
					// Setting position to limit leaves no application bytes remaining, so the wrap
					// emits only handshake data.
					appOut.position(appOut.limit());
					result = engine.wrap(appOut, netOut);
					handshakeStatus = result.getHandshakeStatus();
				} catch (SSLException exc) {
					// A failed wrap closes outbound so the loop moves on to the closure exchange.
					engine.closeOutbound();
					handshakeStatus = engine.getHandshakeStatus();
					if (!lflag)
						continue;
				}
				switch (result.getStatus()) {
				case OK:
					netOut.flip();
					if (timeout > 0) {
						socket.setSoTimeout(timeout);
					}
					// array() works because allocate creates heap buffers; the bytes run from
					// index 0 to the flipped limit.
					outStream.write(netOut.array(), 0, netOut.limit());
					outStream.flush();
					if (timeout > 0) {
						socket.setSoTimeout(0);
					}
					if (timeout <= 0 || !lflag)
						continue;
				case BUFFER_OVERFLOW:
					netOut = SslBuffers.ensurePacketBuffer(new Object[] { engine, netOut });
					if (!lflag)
						continue;
					throw new IllegalStateException();
				case BUFFER_UNDERFLOW:
					throw new IllegalStateException();
				case CLOSED:
					try {
						// Send the closure message directly to the channel
						netOut.flip();
						while (netOut.hasRemaining()) {
							channel.write(netOut);
							if (lflag)
								continue loop;
						}
						netIn.clear();
						continue;
					} catch (Exception exc) {
						handshakeStatus = engine.getHandshakeStatus();
						if (!lflag)
							continue;
					}
					throw new IllegalStateException();
				default:
					throw new IllegalStateException();
				}
				
			case NEED_UNWRAP:
				// Flipping the fill-mode buffer exposes the bytes left by earlier reads or
				// compaction.
				netIn.flip();
				// Read more data when the buffer is empty or the previous
				// unwrap reported BUFFER_UNDERFLOW; otherwise unwrap the
				// data already buffered.
				if (!netIn.hasRemaining() || (result != null
						&& result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)) {
					if (netIn.hasRemaining()) {
						// Keep the buffered data and append behind it
						netIn.position(netIn.limit());
						netIn.limit(netIn.capacity());
					} else {
						netIn.clear();
						if (lflag) {
							netIn.position(netIn.limit());
							netIn.limit(netIn.capacity());
						}
					}
					if (timeout > 0)
						socket.setSoTimeout(timeout);
					int received = inStream.read(readBuffer, 0, netIn.remaining());
					if (timeout > 0)
						socket.setSoTimeout(0);
					if (received < 0) {
						// Must look whether connection can be cancelled
						// gracefully
						if (engine.isInboundDone() && engine.isOutboundDone()) {
							return false;
						}
						try {
							engine.closeInbound();
						} catch (SSLException exc) {
						}
						engine.closeOutbound();
						// Proceed with SSL's closure handshake loop
						handshakeStatus = engine.getHandshakeStatus();
						if (!lflag)
							continue;
					}
					netIn.put(readBuffer, 0, received);
					netIn.flip();
				}
				// Compacting after each unwrap keeps the bytes of any following record for the
				// next NEED_UNWRAP.
				result = engine.unwrap(netIn, appIn);
				netIn.compact();
				handshakeStatus = result.getHandshakeStatus();
				switch (result.getStatus()) {
				case OK:
					// Proceed with handshake...
					if (!lflag)
						continue;
				case BUFFER_OVERFLOW:
					appIn = SslBuffers.ensureAppBuffer(new Object[] { engine, appIn });
					if (!lflag)
						continue;
				case BUFFER_UNDERFLOW:
					netIn = SslBuffers.ensurePacketCapacityAndPut(new Object[] {engine, netIn});
					// The read buffer has to grow along with netIn
					readBuffer = new byte[netIn.capacity()];
					if (!lflag)
						continue;
				case CLOSED:
					// Outbound already done means both directions are closed, so the handshake
					// ends with false.
					if (engine.isOutboundDone()) {
						return false;
					}
					engine.closeOutbound();
					// Proceed with SSL's closure handshake loop...
					handshakeStatus = engine.getHandshakeStatus();
					if (!lflag)
						continue;
				default:
					throw new IllegalStateException();
				}
			default:
				throw new IllegalStateException();
			}
		}
		return true;
	}
	
	/**
	 * Copies args[0] into appOut, so the message must fit appOut's capacity or put throws, and
	 * wraps until all of it is consumed. Each OK result writes one encrypted record to the output
	 * stream. On CLOSED the channel is closed and any unwrapped rest is left unsent.
	 */
	public void write(Object[] args) throws IOException {
		byte[] msg = (byte[]) args[0];
		SSLEngineResult result;
		boolean lflag = flag;
		appOut.clear();
		appOut.put(msg);
		appOut.flip();

		while (appOut.hasRemaining()) {
			// netOut is reset per record, so each wrap result is written out before the next wrap.
			netOut.clear();
			result = engine.wrap(appOut, netOut);
			switch (result.getStatus()) {
			case OK:
				netOut.flip();
				if (timeout > 0) {
					socket.setSoTimeout(timeout);
				}
				outStream.write(netOut.array(), 0, netOut.limit());
				outStream.flush();
				if (timeout > 0) {
					socket.setSoTimeout(0);
				}
				if (!lflag)
					continue;
				if (timeout <= 0)
					return;
			case BUFFER_OVERFLOW:
				netOut = SslBuffers.ensurePacketBuffer(new Object[]{engine, netOut});
				if (!lflag)
					continue;
				throw new IllegalStateException();
			case BUFFER_UNDERFLOW:
				throw new IllegalStateException();
			case CLOSED:
				closeChannel(new Object[] { channel, engine });
				return;
			default:
				throw new IllegalStateException();
			}
		}
	}
}

/*
 * Keeps one logged-on connection to a NetServer that several threads use at once. connect opens
 * the socket, starts a ClientSocketReader and a MulticastDispatcher, sends the hello and blocks on
 * stateLock until setHelloReply, fail or teardown wakes it. Transactions go out through
 * ClientSlots whose sequence is their index in slots, so deliverReply routes each reply by
 * sequence alone. teardown, which close calls, closes the socket once, stops the dispatcher and
 * fails every waiting slot, and the same object can then connect again.
 */
package cl.pelnorex.netclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * 
 * ClientChannel.
 * 
 * A client connection to a NetServer: it logs on with a DES key and sends
 * transactions through slots.
 * 
 */

public class ClientChannel {

	private static final Logger log = Logger.getLogger(ClientChannel.class
			.getName());

	/** Sequence of the hello, which the ETOCLI message carries back. */
	int messageCounter;

	/**
	 * Read once in the constructor from a system property, so it must be set before construction;
	 * when true, writeFrame logs traced outgoing frames.
	 */
	private final boolean outbound;
	private final Object stateLock;
	private final Object mcastLock;
	private final Map<String, MulticastListener> multicastListeners;
	private final ClientSlot[] slots;

	private String name;
	private Socket socket;
	private Thread reader;
	private OutputStream out;
	private DesCipher cipher;
	private MulticastDispatcher dispatcher;
	private Message helloReply;
	private String refusal;
	private Throwable failure;

	public ClientChannel() {

		super();
		this.outbound = Boolean.getBoolean("cl.pelnorex.netclient.client.outbound");
		this.stateLock = new Object();
		this.mcastLock = new Object();
		this.multicastListeners = new HashMap<>();
		// 127 entries so that any sequence from 33 to 126 is a direct index.
		this.slots = new ClientSlot[127];
	}

	public void connect(String clientName, String netserURI) {

		connect(clientName, netserURI, null);
	}

	public void connect(String clientName, String netserURI,
			LayoutManager layouts) {

		if (clientName == null || clientName.isEmpty()) {
			throw new NullPointerException("clientName is null or empty");
		}
		if (netserURI == null || netserURI.isEmpty()) {
			throw new NullPointerException("netserURI is null or empty");
		}
		if (socket != null) {
			throw new IllegalStateException("Client is already connected");
		}
		final URI uri;
		final InputStream in;
		// The reader of the previous connection ends first, so that it cannot reach the next one
		try {
			if (reader != null) {
				reader.join();
			}
		} catch (InterruptedException e) {
			throw new ConnectException("Interrupted while the previous connection closed", e);
		}
		synchronized (stateLock) {
			// Upper-cased here, so 'teller' logs on as TELLER and every transaction's C label
			// carries that form.
			name = clientName.toUpperCase();
			// Clearing the previous connection's outcome keeps the wait below from ending on a
			// stale one.
			helloReply = null;
			refusal = null;
			failure = null;
		}
		uri = MessageCodec.parseUri(netserURI);
		try {
			socket = MessageCodec.openSocket(uri);
			in = new BufferedInputStream(socket.getInputStream(), 8192);
			out = new BufferedOutputStream(socket.getOutputStream(), 8192);
		} catch (Throwable e) {
			close();
			throw new ConnectException("Could not connect to " + uri, e);
		}
		// A random start from 33 to 126, the same range as the slot sequences.
		messageCounter = 33 + new SecureRandom().nextInt(94);
		cipher = new DesCipher();
		dispatcher = new MulticastDispatcher(mcastLock);
		dispatcher.start();
		(reader = new ClientSocketReader(this, in, cipher)).start();
		if (layouts != null) {
			layouts.setChannel(new ClientChannelTransport(this));
		}
		final Message hello = new Message(name);
		hello.setSequence(messageCounter);
		hello.setOperCode('1');
		final String reason;
		try {
			writeFrame('N', hello, true, false);
			synchronized (stateLock) {
				// Loops over spurious wakeups until one of the three outcomes is set.
				while (helloReply == null && refusal == null && failure == null) {
					stateLock.wait();
				}
				if (helloReply != null) {
					return;
				}
				reason = (refusal != null) ? "Logon refused: " + refusal
						: "Connection closed before the hello reply";
			}
		} catch (InterruptedException | RuntimeException e) {
			close();
			throw new ConnectException("Could not log on to " + uri, e);
		}
		// close runs before the throw, so failure holds at least its 'Channel closed' exception as
		// the cause.
		close();
		throw new ConnectException(reason, failure);
	}

	public void close() {

		teardown(new NetException("Channel closed"));
	}

	public String getName() {

		return name;
	}

	public String getVersion() {

		return MessageCodec.version();
	}

	public ClientSlot newSlot() {

		// Takes the lowest free index from 33 upward; with all 94 slots in use it throws.
		synchronized (slots) {
			for (int i = 33; i <= 126; i++) {
				if (slots[i] == null) {
					return (slots[i] = new ClientSlot(this, i));
				}
			}
		}
		throw new NetException("No free slot");
	}

	final void releaseSlot(ClientSlot slot) {

		synchronized (slots) {
			// Clears the entry only if it still holds this very slot, so a second release cannot
			// free another slot that has reused the index.
			if (slots[slot.sequence] == slot) {
				slots[slot.sequence] = null;
			}
		}
	}

	public void enableMulticast(String name, MulticastListener listener) {

		final String[] names;
		final ClientSlot slot;
		final Message reply;
		// Example: NODE1.news sends 'Q NEWS' to NODE1.GATEWA.[E], while plain news sends it to
		// GATEWA.[E].
		String to = "GATEWA.[E]";
		names = MessageCodec.splitName(name);
		if (names[0] != null) {
			to = names[0] + "." + to;
		}
		slot = newSlot();
		try {
			reply = slot.sendTransaction(to, new Message("Q " + names[1]));
		} finally {
			slot.release();
		}
		if (reply.getReplyCode() != '#') {
			throw new NetException(reply.getData());
		}
		synchronized (mcastLock) {
			multicastListeners.put(names[1], listener);
		}
	}

	final void writeFrame(int type, Object body, boolean trace, boolean encrypt) {

		byte[] bytes;
		int length, fill;
		if (body == null) {
			bytes = new byte[0];
		} else if (body instanceof byte[]) {
			bytes = (byte[]) body;
		} else {
			bytes = ((Message) body).serialize();
		}
		length = bytes.length;
		if (trace && outbound) {
			logTraffic('o', type, bytes, length);
		}
		fill = 0;
		try {
			// Holding out keeps each frame's bytes together when slots write concurrently; any
			// failure in here, a closed socket included, becomes a WriteException.
			synchronized (out) {
				if (encrypt) {
					// The body is zero-padded for the cipher, and the pad count travels as 0x20
					// plus fill in the byte after the length.
					fill = cipher.getPadding(length);
					bytes = cipher.encrypt(Arrays.copyOf(bytes, length + fill),
							length + fill);
					length = bytes.length;
				}
				out.write(0x1E);
				// The length written is the final body length, after any encryption, plus 8.
				MessageCodec.writeLength(out, length + 8);
				out.write(0x20 + fill);
				out.write(type);
				out.write(bytes, 0, length);
				out.flush();
			}
		} catch (Throwable e) {
			throw new WriteException("Could not write socket", e);
		}
	}

	final void send(Message message, boolean encrypt) {

		writeFrame(encrypt ? 'B' : ' ', message, true, encrypt);
	}

	final void teardown(Throwable cause) {

		final Socket s;
		final MulticastDispatcher d;
		// Only the first cause is kept, and socket and dispatcher are taken and nulled under the
		// lock, so a second teardown has nothing left to close.
		synchronized (stateLock) {
			if (failure == null) {
				failure = cause;
			}
			s = socket;
			d = dispatcher;
			socket = null;
			dispatcher = null;
			stateLock.notifyAll();
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// ignored
			}
		}
		if (d != null) {
			d.shutdown();
		}
		synchronized (slots) {
			for (ClientSlot slot : slots) {
				if (slot != null) {
					slot.fail(cause);
				}
			}
		}
	}

	final void fail(String reason) {

		synchronized (stateLock) {
			refusal = reason;
			stateLock.notifyAll();
		}
	}

	final void setHelloReply(Message message) {

		synchronized (stateLock) {
			helloReply = message;
			stateLock.notifyAll();
		}
	}

	final void deliverReply(Message message, String clientName) {

		final int sequence = message.getSequence();
		final ClientSlot slot;
		synchronized (slots) {
			// A sequence past the table finds no slot, and the reply is then dropped.
			slot = (sequence < slots.length) ? slots[sequence] : null;
		}
		if (slot != null) {
			slot.deliver(message);
		}
	}

	final boolean dispatchMulticast(Message message, String name) {

		final MulticastListener listener;
		final MulticastDispatcher d = dispatcher;
		synchronized (mcastLock) {
			listener = multicastListeners.get(name);
		}
		if (listener == null || d == null) {
			return false;
		}
		// The listener then runs on the dispatcher's thread, not on the caller's.
		d.queue.offer(new MulticastTask(listener, message));
		return true;
	}

	final void logTraffic(char direction, int type, byte[] bytes, int length) {

		log.info(MessageCodec.formatFrame(name, direction, type, bytes, length));
	}

}

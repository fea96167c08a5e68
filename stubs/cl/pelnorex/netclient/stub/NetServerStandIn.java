/*
 * Stand-in for the NetServer: not the NetServer itself, which can't be had here, but a small
 * replacement that plays its part on loopback, as shared/netserver-protocol.md describes, for the
 * tests, the example and trying the library. It routes transactions, replies, one-ways and
 * multicasts between the server and client channels connected to it, logs clients on with a fresh
 * DES key, answers the GATEWA services and serves ECUSER layouts from ECU specification files
 * (NAME.ecu) in a layouts folder.
 */
package cl.pelnorex.netclient.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cl.pelnorex.netclient.Message;

public final class NetServerStandIn implements Closeable {

	private static final Logger log = Logger.getLogger(NetServerStandIn.class.getName());

	/** Length of an ECUSER section. */
	static final int SECTION = 512;

	private final ServerSocket serverSocket;
	private final File layouts;
	private final SecureRandom random = new SecureRandom();
	private final CopyOnWriteArrayList<Connection> connections = new CopyOnWriteArrayList<>();
	private final Map<String, Connection> servers = new ConcurrentHashMap<>();
	private final Map<String, Connection> clients = new ConcurrentHashMap<>();
	private final Map<String, Set<Connection>> subscribers = new ConcurrentHashMap<>();
	private int sessions = 32;

	/**
	 * Listens on the loopback address.
	 *
	 * @param port the port, or 0 for a free one
	 * @param layouts the folder of the ECU specifications
	 */
	public NetServerStandIn(int port, File layouts) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.layouts = layouts;
		Thread acceptor = new Thread(this::accept, "NetServerStandIn acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Sends halt to every server and closes every connection. */
	@Override
	public void close() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// ignored
		}
		for (Connection c : connections) {
			if (!c.client && c.name != null) {
				Message halt = new Message();
				halt.setOperCode('5');
				c.trySend(halt);
			}
			c.shut();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: NetServerStandIn PORT LAYOUTS-FOLDER");
			System.exit(2);
		}
		NetServerStandIn netServer = new NetServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
		Runtime.getRuntime().addShutdownHook(new Thread(netServer::close));
		System.out.println("NetServer stand-in listening on tcp://localhost:" + netServer.getPort());
		new CountDownLatch(1).await();
	}

	private void accept() {
		try {
			while (true) {
				Connection c = new Connection(serverSocket.accept());
				connections.add(c);
				c.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private synchronized int newSession() {
		sessions = (sessions >= 126) ? 33 : sessions + 1;
		return sessions;
	}

	private static String timestamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** Routes a request ('9' from a server, ' ' from a client). */
	private void request(Connection from, Message m) {
		String box = m.getLabel('S');
		if ("GATEWA".equals(box)) {
			gateway(from, m);
		} else if ("ECUSER".equals(box) && m.getTranCode() == '!') {
			reply(from, m, '#', ecuser(m.getDataAll()));
		} else {
			Connection target = (box == null) ? null : servers.get(box.toUpperCase());
			if (target == null) {
				reply(from, m, '$', "Server " + box + " is not connected");
			} else {
				target.transaction(from, m);
			}
		}
	}

	private void reply(Connection to, Message request, int code, String data) {
		Message r = new Message(data);
		r.setOperCode(' ');
		r.setSequence(request.getSequence());
		r.setReplyCode(code);
		r.setLabel('C', request.getLabel('C'));
		to.send(r);
	}

	private void gateway(Connection from, Message m) {
		String data = m.getDataAll();
		String name = data.startsWith("Q ") ? data.substring(2).trim().toUpperCase() : "";
		switch (m.getTranCode()) {
		case 'E':
			subscribers.computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet()).add(from);
			reply(from, m, '#', "Subscribed to " + name);
			break;
		case 'D':
			subscribers.getOrDefault(name, ConcurrentHashMap.newKeySet()).remove(from);
			reply(from, m, '#', "Unsubscribed from " + name);
			break;
		case 'F':
			subscribers.values().forEach(s -> s.remove(from));
			reply(from, m, '#', "Unsubscribed from all");
			break;
		case 'T':
			reply(from, m, '#', "00" + timestamp());
			break;
		case 'S':
		case 'C':
			log.info(from.name + ": " + (m.getTranCode() == 'S' ? "console" : "operator") + " command " + data);
			reply(from, m, '#', "Accepted");
			break;
		default:
			reply(from, m, '$', "Unknown GATEWA service [" + (char) m.getTranCode() + "]");
		}
	}

	/** One section of an ECU specification, as the ECUSER reply data. */
	private String ecuser(String request) {
		String head = request.substring(0, 18);
		String number = request.substring(18, 20);
		File file = new File(layouts, request.substring(2, 12).trim() + ".ecu");
		if (!file.isFile()) {
			return head + number + "U0000";
		}
		String spec;
		try {
			spec = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			return head + number + "E0000";
		}
		int from = Math.min((Integer.parseInt(number) - 1) * SECTION, spec.length());
		int to = Math.min(from + SECTION, spec.length());
		return head + number + (to < spec.length() ? 'F' : 'L') + String.format("%04d", to - from)
				+ spec.substring(from, to);
	}

	private void multicast(Message m) {
		String name = m.getLabel('3') == null ? "" : m.getLabel('3').trim().toUpperCase();
		for (Connection c : subscribers.getOrDefault(name, ConcurrentHashMap.newKeySet())) {
			Message u = (Message) m.clone();
			u.setOperCode('U');
			u.removeLabel('H');
			u.removeLabel('3');
			u.setData((name + "          ").substring(0, 10) + m.getDataAll());
			c.trySend(u);
		}
	}

	/** A transaction waiting for its reply: who asked, under which sequence. */
	private static final class Pending {
		final Connection requester;
		final int sequence;

		Pending(Connection requester, int sequence) {
			this.requester = requester;
			this.sequence = sequence;
		}
	}

	/** One connection, a server's or a client's, and the thread that reads it. */
	private final class Connection extends Thread {
		final Socket socket;
		final InputStream in;
		final OutputStream out;
		final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
		volatile String name;
		volatile boolean client;
		private Cipher encrypt, decrypt;
		private int lastSequence = 32;

		Connection(Socket socket) throws IOException {
			super("NetServerStandIn connection");
			setDaemon(true);
			this.socket = socket;
			this.in = new BufferedInputStream(socket.getInputStream());
			this.out = new BufferedOutputStream(socket.getOutputStream());
		}

		@Override
		public void run() {
			try {
				byte[] first = readFrame();
				if (first[0] == 'N') {
					client = true;
					if (!logon(message(first))) {
						return;
					}
				} else {
					Message open = message(first);
					if (open.getOperCode() != '1') {
						throw new IOException("Expected a register frame");
					}
					name = open.getDataAll().trim().toUpperCase();
					servers.put(name, this);
					Message init = new Message();
					init.setOperCode('8');
					init.setSessionID(newSession());
					init.setSequence(33);
					send(init);
				}
				while (true) {
					byte[] frame = readFrame();
					if (frame[0] == 'A') {
						continue;
					}
					handle(message(frame));
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					log.info("Connection " + name + " ended: " + e);
				}
			} finally {
				shut();
			}
		}

		/** The client handshake; false when the logon is refused. */
		private boolean logon(Message hello) throws IOException, GeneralSecurityException {
			name = hello.getDataAll().trim().toUpperCase();
			byte[] key = newKey();
			setKey(key);
			Message etocli = new Message(String.format("%-48s", "NetServer stand-in") + hex(key));
			etocli.setOperCode(' ');
			etocli.setLabel('C', "ETOCLI");
			etocli.setReplyCode('#');
			etocli.setSequence(hello.getSequence());
			write(' ', etocli.serialize(), 0);
			Message logon = message(readFrame());
			if (!"K*".equals(logon.getLabel('C'))) {
				throw new IOException("Expected a logon");
			}
			if (clients.putIfAbsent(name, this) != null) {
				send(control('1', "Client " + name + " is already connected"));
				return false;
			}
			write('E', new byte[0], 0);
			if (readFrame()[0] != 'A') {
				throw new IOException("Expected a poll answer");
			}
			byte[] newKey = newKey();
			byte[] plain = (hex(newKey) + hex(newKey())).getBytes(StandardCharsets.ISO_8859_1);
			write('K', encrypt.doFinal(plain), 0);
			byte[] answer = readFrame();
			if (answer[0] != 'K' || !Arrays.equals(plain, decrypt.doFinal(answer, 1, answer.length - 1))) {
				throw new IOException("Wrong cipher key answer");
			}
			setKey(newKey);
			send(control('5', "Welcome " + name));
			return true;
		}

		private Message control(int prot, String text) {
			Message m = new Message(text);
			m.setOperCode(' ');
			m.setLabel('C', "K*");
			m.setProtCode(prot);
			return m;
		}

		private void handle(Message m) {
			switch (m.getOperCode()) {
			case ' ':
			case '9':
				request(this, m);
				break;
			case '2':
			case '6':
				Pending p = pending.remove(m.getSequence());
				if (p != null) {
					m.setOperCode(' ');
					m.setSequence(p.sequence);
					if (p.requester.client) {
						m.setLabel('C', "K" + p.requester.name);
					}
					p.requester.trySend(m);
				}
				break;
			case '7':
				log.info(name + ": release hold");
				break;
			case 'Y':
				Connection target = servers.get(String.valueOf(m.getLabel('S')).toUpperCase());
				if (target != null) {
					m.setLabel('3', m.getLabel('T'));
					target.trySend(m);
				}
				break;
			case '3':
			case 'C':
				multicast(m);
				break;
			case 'X':
				log.warning(name + ": error " + m.getLabel('E') + ": " + m.getDataAll());
				break;
			default:
				log.warning(name + ": unknown opcode " + m.getOperCode());
			}
		}

		/** Hands a request on as a transaction, under a sequence of this connection's. */
		void transaction(Connection from, Message m) {
			int sequence;
			synchronized (pending) {
				do {
					lastSequence = (lastSequence >= 126) ? 33 : lastSequence + 1;
				} while (pending.containsKey(lastSequence));
				sequence = lastSequence;
				pending.put(sequence, new Pending(from, m.getSequence()));
			}
			m.setOperCode('2');
			m.setSequence(sequence);
			m.removeLabel('H');
			m.removeLabel('S');
			if (m.getLabel('o') == null) {
				m.setLabel('o', from.name);
			}
			if (m.getLabel('t') == null) {
				m.setLabel('t', timestamp());
			}
			trySend(m);
		}

		void trySend(Message m) {
			try {
				send(m);
			} catch (Exception e) {
				shut();
			}
		}

		void send(Message m) {
			try {
				if (client) {
					byte[] plain = m.serialize();
					int n = (8 - plain.length % 8) % 8;
					synchronized (out) {
						write('B', encrypt.doFinal(Arrays.copyOf(plain, plain.length + n)), n);
					}
				} else {
					write(' ', m.serialize(), 0);
				}
			} catch (IOException | GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		private void write(int type, byte[] body, int fill) throws IOException {
			synchronized (out) {
				int length = body.length + 8;
				boolean ascii = length <= 99999;
				byte[] header = new byte[8];
				header[0] = 0x1E;
				for (int i = 5; i >= 1; i--) {
					header[i] = (byte) (ascii ? '0' + length % 10 : length);
					length = ascii ? length / 10 : length >>> 8;
				}
				header[6] = (byte) (0x20 + fill);
				header[7] = (byte) type;
				out.write(header);
				out.write(body);
				out.flush();
			}
		}

		/** Reads a frame: its type, then its body, deciphered and without fill. */
		private byte[] readFrame() throws IOException, GeneralSecurityException {
			byte[] header = readBytes(8);
			if (header[0] != 0x1E) {
				throw new IOException("Frame does not begin with <RS>");
			}
			boolean ascii = (header[1] & 0xFF) >= '0';
			int length = 0;
			for (int i = 1; i <= 5; i++) {
				length = ascii ? length * 10 + (header[i] - '0') : (length << 8) | (header[i] & 0xFF);
			}
			byte[] body = readBytes(length - 8);
			if (header[7] == 'B' || header[7] == 'b') {
				body = decrypt.doFinal(body);
				body = Arrays.copyOf(body, body.length - (header[6] - 0x20));
			}
			byte[] frame = new byte[body.length + 1];
			frame[0] = header[7];
			System.arraycopy(body, 0, frame, 1, body.length);
			return frame;
		}

		private byte[] readBytes(int n) throws IOException {
			byte[] b = new byte[n];
			for (int off = 0, r; off < n; off += r) {
				if ((r = in.read(b, off, n - off)) < 0) {
					throw new EOFException();
				}
			}
			return b;
		}

		private Message message(byte[] frame) {
			return Message.unserialize(frame, 1, frame.length - 1);
		}

		private byte[] newKey() {
			byte[] key = new byte[8];
			random.nextBytes(key);
			return key;
		}

		private void setKey(byte[] key) throws GeneralSecurityException {
			SecretKeySpec spec = new SecretKeySpec(key, "DES");
			Cipher e = Cipher.getInstance("DES/ECB/NoPadding");
			Cipher d = Cipher.getInstance("DES/ECB/NoPadding");
			e.init(Cipher.ENCRYPT_MODE, spec);
			d.init(Cipher.DECRYPT_MODE, spec);
			synchronized (out) {
				encrypt = e;
				decrypt = d;
			}
		}

		void shut() {
			try {
				socket.close();
			} catch (IOException e) {
				// ignored
			}
			connections.remove(this);
			if (name != null) {
				servers.remove(name, this);
				clients.remove(name, this);
			}
			subscribers.values().forEach(s -> s.remove(this));
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}

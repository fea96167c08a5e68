/*
 * A daemon thread reads framed messages from the socket until it is interrupted or fails. Each
 * frame is an 8-byte header (an RS marker, five length bytes, a padding byte and a type byte)
 * followed by a body. The type decides whether the body is decrypted, processed as plain data,
 * answered as a poll, or used as a key change. Processed bodies are parsed into a Message and
 * routed by operation code and client label to control handling, reply delivery, the ETOCLI logon
 * step or multicast dispatch. Any error ends the loop and tears down the channel.
 */
package cl.pelnorex.netclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * ClientSocketReader.
 * 
 * The client socket reader.
 * 
 */

final class ClientSocketReader extends Thread {

	private final ClientChannel channel;
	private final InputStream reader;
	private final boolean inbound;
	private final DesCipher cipher;

	ClientSocketReader(ClientChannel channel, InputStream reader,
			DesCipher cipher) {

		super();
		if (reader == null) {
			throw new NullPointerException("reader is null");
		}
		String s;
		this.channel = channel;
		this.reader = reader;
		this.cipher = cipher;
		// Read once at construction; when true, every processed message is logged as inbound
		// traffic.
		this.inbound = Boolean.getBoolean("cl.pelnorex.netclient.client.inbound");
		// The creating thread's name becomes a prefix, so a creator named "main" yields "main
		// ClientChannel SocketReader".
		s = currentThread().getName();
		if (s == null) {
			s = "";
		}
		if (!s.isEmpty()) {
			s += " ";
		}
		s += "ClientChannel SocketReader";
		setName(s);
		setDaemon(true);
	}

	@Override
	public final void run() {

		final int readLim = 8;
		byte[] recv;
		byte[] plain, key;

		int padding;
		byte type;
		int len, b1, b2, b3, b4, b5;
		try {
			recv = new byte[8192];
			while (!isInterrupted()) {
				MessageCodec.readFully(reader, recv, readLim);
				if (recv[0] != 0x1E) {
					throw new IOException("Message does not begin with <RS>");
				}
				b1 = recv[1] & 0xFF;
				b2 = recv[2] & 0xFF;
				b3 = recv[3] & 0xFF;
				b4 = recv[4] & 0xFF;
				b5 = recv[5] & 0xFF;
				// A first length byte at or above '0' selects ASCII digit parsing; lower byte
				// values are parsed as a binary length.
				if (0x30 <= b1) {
					len = MessageCodec.parseLengthAscii(b1, b2, b3, b4, b5);
				} else {
					len = MessageCodec.parseLengthBinary(b1, b2, b3, b4, b5);
				}
				// The padding count is stored as an offset from a space, so ' ' means 0 and a byte
				// 7 above space means 7.
				padding = recv[6] - 0x20;
				if (padding < 0 || padding > 7) {
					throw new IOException("Invalid message padding: " + padding);
				}
				type = recv[7];
				if (type < 0x20) {
					throw new IOException("Invalid message type: " + type);
				}
				// The frame length includes the 8 header bytes, so a length of 40 leaves a 32-byte
				// body, which must hold at least the padding.
				len -= readLim;
				if (len < padding) {
					throw new IOException("Invalid message size: " + len);
				}
				// the buffer only grows and is reused for later messages
				if (recv.length < len) {
					recv = new byte[len];
				}
				// Only the first len bytes are fresh; later bytes may be left from earlier frames,
				// so everything below uses len rather than recv.length.
				MessageCodec.readFully(reader, recv, len);
				switch (type) {
				case Message.Type.Ciphered: // <B> encrypted
				case Message.Type.OpenCiphered: // <b> encrypted
					decryptAndProcess(type, recv, len, padding);
					break;
				case Message.Type.Data: // <Space> plain
					processMessage(type, recv, len, padding);
					break;
				case Message.Type.Poll: // <E> answered with <A>
					channel.writeFrame(Message.Type.PollAck, null, false, false);
					break;
				case Message.Type.CipherKey: // <K> new key
					// A key frame must carry exactly 32 body bytes; without a cipher it is
					// accepted and ignored.
					if (len != 32) {
						throw new IllegalArgumentException("Invalid key length");
					}
					if (cipher != null) {
						plain = cipher.decrypt(recv, len);
						// The first 16 decrypted bytes are packed into the new key. The decrypted
						// frame is written back before setKey, so the cipher changes only after
						// that write returns.
						key = MessageCodec.packBytes(MessageCodec.copyRange(
								plain, 0, 16));
						channel.writeFrame(Message.Type.CipherKey, plain, false, true);
						cipher.setKey(key);
					}
					break;
				default:
					throw new IllegalArgumentException("Unknown message type: "
							+ type);
				}
			}
		} catch (Throwable e) {
			// Bad headers, unknown types and processing errors all end here, handing the cause to
			// the channel.
			channel.teardown(e);
		}
	}

	/**
	 * With a cipher, len becomes the decrypted array's length; without one, the data goes on
	 * unchanged.
	 */
	private void decryptAndProcess(int type, byte[] data, int len, int padding) {

		if (cipher != null) {
			data = cipher.decrypt(data, len);
			len = data.length;
		}
		processMessage(type, data, len, padding);
	}

	private void processMessage(int type, byte[] data, int len, int padding) {

		int opCode;
		String cliname;
		// Strips the trailing padding: a 24-byte body with padding 3 keeps 21 bytes.
		data = MessageCodec.truncate(data, len - padding);
		len = data.length;
		if (inbound) {
			channel.logTraffic('i', type, data, len);
		}
		Message message = Message.unserialize(data, 0, len);
		message.setType(type);
		opCode = message.getOperCode();
		switch (opCode) {
		// Operation code space is routed by the 'C' label. K* and KH are control messages, other
		// names starting with K are replies, names starting with * are dropped, ETOCLI starts
		// logon, and any other name throws and tears down the channel.
		case 0x20: // <Space>
			cliname = message.getLabel('C');
			if (cliname == null || cliname.isEmpty()) {
				throw new NullPointerException(
						"Client name is null or empty");
			}
			if (cliname.equals("K*") || cliname.equals("KH")) {
				handleControl(message);
			} else {
				switch (cliname.charAt(0)) {
				case '*': // ignored
					break;
				case 'K': // reply
					handleKeyed(message, cliname);
					break;
				default:
					if (cliname.equals("ETOCLI")) {
						handleEtocli(message);
					} else {
						throw new IllegalArgumentException(
								"Unknown client name: " + cliname);
					}
				}
			}
			break;
		case Message.Oper.Multicast: // <U> multicast
			handleMulticast(message);
			break;
		default:
			throw new IllegalArgumentException("Unknown message opcode: "
					+ opCode);
		}
	}

	/**
	 * Accepts the ETOCLI answer only with reply code '#', a sequence equal to the channel's
	 * messageCounter and at least 64 data characters. Characters 48 to 63 are decoded into the new
	 * key, and then a logon message is sent. The logon name always starts with 'N', so the
	 * protocol code is 'N' and the rest of the name becomes the data.
	 */
	private void handleEtocli(Message message) {

		String s;
		byte[] key;
		int replyCode;
		Message msg;
		String name;
		s = message.getDataAll();
		replyCode = message.getReplyCode();
		if (replyCode != '#') {
			throw new IllegalArgumentException("ETOCLI: " + s.trim());
		}
		if (message.getSequence() != channel.messageCounter) {
			throw new IllegalArgumentException("ETOCLI: wrong sequence");
		}
		if (s.length() < 64) {
			throw new IllegalArgumentException("ETOCLI: data is too short");
		}
		s = s.substring(48, 64);
		if (cipher != null) {
			key = MessageCodec.decodeKey(s);
			cipher.setKey(key);
		}
		name = "NetServer Client " + channel.getVersion();
		// logonMessage
		msg = new Message();
		msg.setSequence(32);
		msg.setTranCode('*');
		msg.setSessionID(33);
		msg.setOperCode(Message.Oper.Transaction);
		msg.setLabel('H', "*");
		msg.setLabel('C', "K*");
		msg.setLabel('S', "PDTSER");
		msg.setProtCode(name.charAt(0));
		msg.setData(name.substring(1));
		channel.writeFrame(Message.Type.Ciphered, msg, true, true);
	}

	/**
	 * Protocol code '1' fails the channel, '3' tears it down with the message data as the cause,
	 * and '5' stores the hello reply; other codes are ignored.
	 */
	private void handleControl(Message message) {

		switch (message.getProtCode()) {
		case '1':
			channel.fail(message.getDataAll());
			break;
		case '3':
			channel.teardown(new NetException(message.getDataAll()));
			break;
		case '5':
			channel.setHelloReply(message);
			break;
		}
	}

	private void handleKeyed(Message message, String cliname) {

		channel.deliverReply(message, cliname);
	}

	/**
	 * Messages without a multicast name are dropped. If the channel does not dispatch the message,
	 * a "Q <name>" request with tran code 'D' is sent to GATEWA, labelled with this channel's
	 * name.
	 */
	private void handleMulticast(Message message) {

		String multicastName;
		multicastName = message.getMulticastName();
		if (multicastName == null || multicastName.isEmpty()) {
			return;
		}
		if (channel.dispatchMulticast(message, multicastName)) {
			return;
		}
		Message uq = new Message("Q " + multicastName);
		uq.setTranCode('D');
		uq.setLabel('S', "GATEWA");
		uq.setLabel('C', "K" + channel.getName());
		channel.send(uq, false);
	}

}

/*
 * Runs one transaction at a time for a ClientChannel under a fixed sequence, which is its index in
 * the channel's slot table. sendTransaction builds the labels, sends an encrypted frame and waits
 * on the slot's own monitor until deliver hands it the reply or fail hands it the channel's
 * failure.
 */
package cl.pelnorex.netclient;

import java.util.regex.Matcher;

/**
 * 
 * ClientSlot.
 * 
 * A slot of a client channel: it sends one transaction at a time under its
 * own sequence and waits for the reply.
 * 
 */

public final class ClientSlot {

	private final ClientChannel channel;
	final int sequence;
	private boolean waiting;
	private Message reply;
	private Throwable error;

	ClientSlot(ClientChannel channel, int sequence) {

		super();
		this.channel = channel;
		this.sequence = sequence;
	}

	public Message sendTransaction(String service, Message request) {

		if (service == null || service.isEmpty()) {
			throw new NullPointerException("Service name is null or empty");
		}
		final Matcher matcher;
		matcher = MessageCodec.serviceNamePattern.matcher(service);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid service name: " + service);
		}
		// SRV.ECHO gives box SRV, process ECHO and no tran code, which is sent as ' '; GATEWA.[E]
		// gives tran code E and no process. A name with neither is refused.
		final String tranCode = matcher.group(4);
		if (matcher.group(3) == null && tranCode == null) {
			throw new IllegalArgumentException("Invalid service name: " + service);
		}
		final Message message = Message.toMessage(request);
		message.setTranCode(tranCode != null ? tranCode.charAt(0) : ' ');
		message.setOperCode(Message.Oper.Transaction);
		message.setLabel('H', matcher.group(1));
		message.setLabel('S', matcher.group(2));
		message.setLabel('T', matcher.group(3));
		message.setLabel('C', "K" + channel.getName());
		message.setSequence(sequence);
		synchronized (this) {
			// waiting is set and the old outcome cleared before sending, so a reply that arrives
			// at once is kept; afterwards waiting is false, and late replies or failures are
			// ignored.
			waiting = true;
			reply = null;
			error = null;
		}
		try {
			channel.send(message, true);
			synchronized (this) {
				while (reply == null && error == null) {
					wait();
				}
				if (reply == null) {
					throw new NetException("Channel closed while waiting for reply", error);
				}
				return reply;
			}
		} catch (InterruptedException e) {
			throw new NetException("Interrupted while waiting for reply", e);
		} finally {
			synchronized (this) {
				waiting = false;
			}
		}
	}

	public void release() {

		channel.releaseSlot(this);
	}

	final synchronized void deliver(Message message) {

		if (waiting && reply == null) {
			reply = message;
			notifyAll();
		}
	}

	final synchronized void fail(Throwable cause) {

		if (waiting) {
			error = cause;
			notifyAll();
		}
	}

}

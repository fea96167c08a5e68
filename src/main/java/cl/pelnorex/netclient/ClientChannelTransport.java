/*
 * Adapts a ClientChannel to the Transport interface: the name comes from the channel, and each
 * transaction is sent through a new slot taken from it.
 */
package cl.pelnorex.netclient;

/**
 * 
 * ClientChannelTransport.
 * 
 * The client channel transport.
 * 
 */

final class ClientChannelTransport implements Transport {

	private final ClientChannel channel;

	ClientChannelTransport(ClientChannel channel) {

		super();
		this.channel = channel;
	}

	@Override
	public final String getName() {

		return channel.getName();
	}

	@Override
	public final Message sendTransaction(String tranName, Message message) {

		final ClientSlot slot;

		slot = channel.newSlot();
		// The finally block releases the slot even when sendTransaction throws.
		try {
			return slot.sendTransaction(tranName, message);
		} finally {
			slot.release();
		}
	}

}

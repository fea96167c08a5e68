/*
 * Adapts a ServerChannel to the Transport interface, passing the name and each transaction
 * straight to the channel.
 */
package cl.pelnorex.netclient;

/**
 * 
 * ServerChannelTransport.
 * 
 * The server channel transport.
 * 
 */

final class ServerChannelTransport implements Transport {

	private final ServerChannel channel;

	public ServerChannelTransport(ServerChannel channel) {

		super();
		this.channel = channel;
	}

	@Override
	public final String getName() {

		return channel.getName();
	}

	@Override
	public final Message sendTransaction(String tranName, Message message) {

		return channel.sendTransaction(tranName, message);
	}

}

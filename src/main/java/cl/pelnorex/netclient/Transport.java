package cl.pelnorex.netclient;

/**
 * 
 * Transport.
 * 
 * A transport supports the execution of transactions.
 * 
 */

interface Transport {

	public String getName();

	/**
	 * Sends the message as the named transaction and returns the resulting message.
	 */
	public Message sendTransaction(String tranName, Message message);

}

package cl.pelnorex.netclient;

import java.util.EventListener;

/**
 * 
 * TransactionListener.
 * 
 * The listener interface for <code>TRANSACTION</code> events.
 * 
 */

public interface TransactionListener extends EventListener {

	/**
	 * Process transaction.
	 * 
	 * @param tranName
	 *            transaction name
	 * @param message
	 *            message
	 * @exception Exception
	 *                exception
	 */
	public void processTransaction(String tranName, Message message)
			throws Exception;

}

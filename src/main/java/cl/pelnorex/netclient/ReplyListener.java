package cl.pelnorex.netclient;

import java.util.EventListener;

/**
 * 
 * ReplyListener.
 * 
 * The listener interface for <code>REPLY</code> events.
 * 
 */

public interface ReplyListener extends EventListener {

	/**
	 * Process reply.
	 * 
	 * @param source
	 *            source
	 * @param message
	 *            message
	 * @param data
	 *            data
	 * @exception Exception
	 *                exception
	 */
	public void processReply(int source, Message message, Object data)
			throws Exception;

}

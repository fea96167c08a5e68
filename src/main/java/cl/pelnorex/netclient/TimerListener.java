package cl.pelnorex.netclient;

import java.util.EventListener;

/**
 * 
 * TimerListener.
 * 
 * The listener interface for <code>TIMER</code> events.
 * 
 */

public interface TimerListener extends EventListener {

	/**
	 * Process timer.
	 * 
	 * @exception Exception
	 *                exception
	 */
	public void processTimer() throws Exception;

}

package cl.pelnorex.netclient;

/**
 * 
 * TimeoutException.
 * 
 * A reply did not arrive within the timeout.
 * 
 */

public class TimeoutException extends NetException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no cause; the message alone describes the timeout.
	 */
	public TimeoutException(String message) {

		super(message);
	}

}

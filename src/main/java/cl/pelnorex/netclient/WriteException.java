package cl.pelnorex.netclient;

/**
 * 
 * WriteException.
 * 
 * A frame could not be written to the NetServer.
 * 
 */

public class WriteException extends NetException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Wraps whatever writeFrame caught, runtime exceptions included.
	 */
	public WriteException(String message, Throwable cause) {

		super(message, cause);
	}

}

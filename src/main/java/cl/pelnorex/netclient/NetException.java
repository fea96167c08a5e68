package cl.pelnorex.netclient;

/**
 * 
 * NetException.
 * 
 * The unchecked exception thrown by the channels and layouts.
 * 
 */

public class NetException extends RuntimeException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	public NetException(String message) {

		super(message);
	}

	/**
	 * The message becomes the cause's toString, as in RuntimeException.
	 */
	public NetException(Throwable cause) {

		super(cause);
	}

	public NetException(String message, Throwable cause) {

		super(message, cause);
	}

}

package cl.pelnorex.netclient;

/**
 * 
 * ConnectException.
 * 
 * A channel could not connect to the NetServer.
 * 
 */

public class ConnectException extends NetException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by connect for socket, logon and interruption failures.
	 */
	public ConnectException(String message, Throwable cause) {

		super(message, cause);
	}

}

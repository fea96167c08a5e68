package cl.pelnorex.netclient;

/**
 * 
 * ServerEvent.
 * 
 * A server event.
 * 
 */

public final class ServerEvent {

	int type;
	Message message;
	String name;
	Runnable runnable;

	public static final int QUIT = 2;
	public static final int REPLY = 5;
	public static final int REINIT = 6;
	public static final int TRANSACTION = 7;
	public static final int INIT = 8;
	public static final int MULTICAST = 9;
	public static final int OPERATOR_REPLY = 10;
	public static final int TIMEOUT = 11;
	public static final int ONEWAY = 12;

	/**
	 * 50 and 51 sit apart from the message-driven types 2 to 12.
	 */
	public static final int TIMER = 50;
	public static final int RUNNABLE = 51;

	/**
	 * Constructor.
	 */
	public ServerEvent() {

		super();
		reset();
	}

	/**
	 * Returns the event to QUIT with no payload, so a reused event carries nothing from its last
	 * use.
	 */
	final void reset() {

		this.type = QUIT;
		this.message = null;
		this.name = null;
		this.runnable = null;
	}

	/**
	 * Gets the type. Type is one of QUIT, REINIT, TRANSACTION, INIT, etc.
	 * 
	 * @return type
	 */
	public final int getType() {

		return type;
	}

	/**
	 * Gets the message.
	 * 
	 * @return message
	 */
	public final Message getMessage() {

		return message;
	}

	/**
	 * Gets the name.
	 * 
	 * @return name
	 */
	public final String getName() {

		return name;
	}

	/**
	 * Gets the runnable.
	 * 
	 * @return runnable
	 */
	public final Runnable getRunnable() {

		return runnable;
	}

}

/*
 * Pairs a multicast listener with its message; the dispatcher's stop sentinel holds nulls for
 * both.
 */
package cl.pelnorex.netclient;

/**
 * 
 * MulticastTask.
 * 
 * The multicast task.
 * 
 */

final class MulticastTask {

	final MulticastListener listener;
	final Message message;

	MulticastTask(MulticastListener listener, Message message) {

		super();
		this.listener = listener;
		this.message = message;
	}

}

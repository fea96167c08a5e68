/*
 * Pairs a reply listener, which must not be null, with an optional data object.
 */
package cl.pelnorex.netclient;

/**
 * 
 * ReplyRegistration.
 * 
 * The reply registration.
 * 
 */

final class ReplyRegistration {

	final ReplyListener listener;
	final Object data;

	ReplyRegistration(ReplyListener listener, Object data) {

		if (listener == null) {
			throw new NullPointerException("listener is null");
		}
		this.listener = listener;
		this.data = data;
	}

}

package nx.sync.utils;

import nx.sync.InvalidAuthorizationCause;

/**
 * The answers every connection callback can give besides its own.
 */
public interface LocalCallback {
	/**
	 * Failure and refusal are the answers common to every callback, whatever it answers besides.
	 */
	void onFailure(Throwable t);

	void onUnauthorized(InvalidAuthorizationCause cause, String message);
}

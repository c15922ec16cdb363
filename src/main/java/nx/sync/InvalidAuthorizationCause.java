package nx.sync;

/**
 * Why the server refused a request.
 */
public enum InvalidAuthorizationCause {
	/**
	 * Either cause reaches a callback's onUnauthorized together with the server's message.
	 */
	NOT_AUTHENTICATED, NOT_AUTHORIZED
}

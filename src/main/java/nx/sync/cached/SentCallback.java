/*
 * Hears whether a cached connection's write or read completed or failed.
 */
package nx.sync.cached;

public interface SentCallback {
	void onAllSuccessfullySentAndReceived();

	void onFailure(Throwable t);
}

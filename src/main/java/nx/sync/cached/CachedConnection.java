package nx.sync.cached;

/**
 * A connection that holds messages until they are sent; handed in by the library's caller.
 */
public interface CachedConnection {
	/**
	 * Both report through one SentCallback: once every held message has gone and been answered, or
	 * on failure.
	 */
	void writeToServer(SentCallback callback);

	void readFromServer(SentCallback callback);
}

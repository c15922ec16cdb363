package nx.sync;

/**
 * Told once the cached changes have been sent and answered.
 */
public interface SendToServerCallback {
	/**
	 * Called after the commit callbacks of the sent changes have run.
	 */
	void onSent();
}

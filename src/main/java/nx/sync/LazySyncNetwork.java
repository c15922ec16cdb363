package nx.sync;

/**
 * A synchronized network that defers the synchronization of nodes it already holds until
 * performSynchronizations is called.
 */
public interface LazySyncNetwork extends SynchronizedNetwork {

	/**
	 * Runs the deferred synchronizations; the callback hears once all have succeeded, or hears the
	 * failure.
	 */
	void performSynchronizations(SynchronizationCallback callback);

	interface SynchronizationCallback {
		void onAllSynchronizationsSuccessfullyPerformed();

		void onFailure(Throwable t);
	}
}

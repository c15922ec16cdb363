package nx.sync;

/**
 * Told when the engine has run out of work.
 */
public interface SyncProcessEvents {
	/**
	 * Registered and removed through SyncManager.addSyncListener and removeSyncListener.
	 */
	void onSynchronizationCompleted();
}

/*
 * Declares how callers watch the engine, ask whether it is busy overall or for one node, and batch
 * commits: in the tests, setCached(true) holds changes locally until sendToServer.
 */
package nx.sync;

import nx.core.nodes.v01.Reference;
import nx.sync.internal.syncworker.cache.SharedSyncCache;

/**
 * Listeners, state and batching of a synchronized network's engine.
 */
public interface SyncManager {

	void addSyncListener(SyncProcessEvents syncEvents);

	void removeSyncListener(SyncProcessEvents syncEvents);

	void addSyncListener(SynchronizationEvents listener);

	boolean isSynchronizing();

	boolean isSynchronizing(Reference<?> node);

	@Deprecated
	boolean isConflicted(Reference<?> node);

	void sendToServer(SendToServerCallback callback);

	void setCached(boolean cached);

	void setSharedCache(SharedSyncCache cache);
}

package nx.sync.internal.syncworker.handler.commit.operations;

import nx.core.nodes.v01.Reference;
import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.cache.CacheUtils;
import nx.sync.internal.syncworker.commit.CommitUtils;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * The server holds the version now: it becomes the node's last synced server version, so that the
 * next commit and pull build on it.
 */
public class SuccessfullyCommittedResponse extends CommitResponse {

	private final ChainedVersionData committedVersion;
	private final Reference<ChainedVersionData> serverVersion;
	private final int newVersionNumber;

	/**
	 * The previous server version is not kept: the new one is recorded as it is.
	 */
	public SuccessfullyCommittedResponse(final CommitRequest request, final ChainedVersionData committedVersion,
			final Reference<ChainedVersionData> serverVersion, final int newVersionNumber,
			final Reference<ChainedVersionData> previousVersion) {
		super(request);
		this.committedVersion = committedVersion;
		this.serverVersion = serverVersion;
		this.newVersionNumber = newVersionNumber;
	}

	@Override
	public void apply(final SynchronizationProcess process, final WhenApplied callback) {
		// The synced copy takes the server's URI and number but the local do and undo statements;
		// for example, the second commit of node p becomes p#v2 with number 2.
		final ChainedVersionData synced = new ChainedVersionData(serverVersion.getURI(), committedVersion.getHook(),
				newVersionNumber, committedVersion.getDoStatement(), committedVersion.getUndoStatement());
		// Recorded before the callback runs, so a commit started from the callback builds on this
		// version.
		process.getSyncCache().setLatestVersionSynchronizedFromServer(committedVersion.getHook(), synced);
		// The shared cache is optional; when none is set, only the sync cache records the version.
		if (process.getSharedCache() != null) {
			CacheUtils.storeNewVersionInSharedCache(synced, process.getSharedCache(),
					process.getDependencies().getClientNetwork());
		}
		// The callback receives the local version, not the synced copy, together with the server's
		// reference.
		CommitUtils.triggerCallback(this).onSuccessfullyCommitted(committedVersion, serverVersion);
		callback.onSuccess();
	}
}

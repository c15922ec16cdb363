/*
 * A versioned network wrapper that also synchronizes. Queries, undo and version bookkeeping are
 * forwarded to the wrapped network. Statements are applied to the wrapped network first, and any
 * version they produce is then pushed to a Synchronizer. That Synchronizer is built once from the
 * master connection, the cached connection and the same wrapped network. Node synchronization and
 * every SyncManager view go through that synchronizer and its sync process, so listeners, caching
 * and sending to the server all act on one shared process.
 */
package nx.sync.internal;

import java.util.List;

import mx.gwtutils.MxroGWTUtils;

import nx.core.Addressable;
import nx.core.Network;
import nx.core.Nx;
import nx.core.domain.Version;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.nodes.v01.Reference;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.SendToServerCallback;
import nx.sync.SyncManager;
import nx.sync.SyncProcessEvents;
import nx.sync.SynchronizationEvents;
import nx.sync.SynchronizedNetwork;
import nx.sync.cached.CachedConnection;
import nx.sync.connections.LocalNetworkConnection;
import nx.sync.grammars.CommittedCallback;
import nx.sync.grammars.WhenSynchronized;
import nx.sync.internal.syncworker.Synchronizer;
import nx.sync.internal.syncworker.cache.BatchSend;
import nx.sync.internal.syncworker.cache.SharedSyncCache;
import nx.versions.VersionedNetwork;
import nx.versions.nodes.ChainedVersion;
import nx.versions.nodes.v01.ChainedVersionData;

public class InternalSynchronizedNetwork implements SynchronizedNetwork {

	/**
	 * Holds the data and versions; this class adds no state of its own beyond the synchronizer.
	 */
	private final VersionedNetwork decoratedNetwork;
	private final Synchronizer synchronizer;

	@Override
	public <GPResult extends Version<?>, GPNetwork extends Network> void processStatement(
			final AbstractNetworkStatement<GPResult, GPNetwork> statement, final CommittedCallback callback) {
		// The statement is applied locally first, and only then is its version pushed, with the
		// caller's callback receiving the commit outcome.
		final GPResult version = decoratedNetwork.processStatement(statement);
		synchronizer.pushVersion(version, callback);
	}

	@Override
	public <GPResult, GPNetwork extends Network> GPResult processStatement(
			final AbstractNetworkStatement<GPResult, GPNetwork> statement) {
		final GPResult result = decoratedNetwork.processStatement(statement);
		// Only results that are versions are pushed; any other result is returned without
		// synchronization.
		if (result instanceof Version<?>) {

			// With no caller callback, success is ignored and failures or authorization errors are
			// thrown as runtime exceptions. onImpossible is not overridden, so an impossible
			// version reaches onFailure through the default and is rethrown too.
			synchronizer.pushVersion((Version<?>) result, new CommittedCallback() {

				@Override
				public void onSuccessfullyCommitted(final ChainedVersionData localVersion,
						final Reference<ChainedVersionData> serverVersion) {

				}

				@Override
				public void onFailure(final Throwable t) {
					throw new RuntimeException(t);
				}

				@Override
				public void onUnauthorized(final InvalidAuthorizationCause cause, final String message) {
					throw new RuntimeException("Background exception while committing [" + statement + "]. Invalid authorization: [" + message + "]");
				}
			});
		}

		return result;
	}

	public InternalSynchronizedNetwork(final VersionedNetwork decoratedNetwork, final LocalNetworkConnection master,
			final CachedConnection cached) {
		super();
		this.decoratedNetwork = decoratedNetwork;
		// The synchronizer works on the same decoratedNetwork instance this wrapper forwards to,
		// so both see the same versions.
		this.synchronizer = new Synchronizer(master, cached, decoratedNetwork);
	}

	public VersionedNetwork getDecoratedNetwork() {
		return decoratedNetwork;
	}

	@Override
	public List<ChainedVersionData> pullVersionsForNode(final Addressable forNode, final Reference<?> fromVersion,
			final Reference<?> toVersion) {
		return decoratedNetwork.pullVersionsForNode(forNode, fromVersion, toVersion);
	}

	@Override
	public List<ChainedVersionData> pullVersionsForNode(final Addressable forNode, final ChainedVersionData fromVersion,
			final ChainedVersionData toVersion) {
		return decoratedNetwork.pullVersionsForNode(forNode, fromVersion, toVersion);
	}

	@Override
	public ChainedVersionData getLatestVersionForNode(final Addressable node) {
		return decoratedNetwork.getLatestVersionForNode(node);
	}

	@Override
	public ValidationMessage undoVersion(final Version<?> versionParam) {
		return decoratedNetwork.undoVersion(versionParam);
	}

	@Override
	public ValidationMessage undoPossible(final Version<?> versionParam) {
		return decoratedNetwork.undoPossible(versionParam);
	}

	@Override
	public void appendVersion(final Addressable node, final ChainedVersion version) {
		decoratedNetwork.appendVersion(node, version);
	}

	@Override
	public void synchronize(final Reference<?> node, final WhenSynchronized callback) {
		// The URI is first passed through assertNoSlash, and a String reference is built from its
		// result, so the synchronizer identifies the node by URI rather than by the typed
		// reference given.
		synchronizer.synchronize(Nx.<String>reference(MxroGWTUtils.assertNoSlash(node.getURI())), callback);

	}

	@Override
	public SyncManager getSyncManager() {
		// A new manager object is returned on each call, but all of them act on the same
		// synchronizer and sync process, so a listener added through one is seen by any other.
		return new SyncManager() {

			@Override
			public void addSyncListener(SyncProcessEvents syncEvents) {
				synchronizer.getSyncProcess().getMonitor().addProcessSyncListener(syncEvents);
			}

			@Override
			public void removeSyncListener(SyncProcessEvents syncEvents) {
				synchronizer.getSyncProcess().getMonitor().removeProcessSyncListener(syncEvents);
			}

			@Override
			public boolean isSynchronizing() {
				// Reports whether the shared sync process is active at all; the overload below
				// asks about a single node.
				return synchronizer.getSyncProcess().isActive();
			}

			@Override
			public boolean isSynchronizing(final Reference<?> node) {
				return synchronizer.isSynchronizing(node);
			}

			@Override
			@Deprecated
			public boolean isConflicted(final Reference<?> node) {
				// Conflicts are never reported; this answers false for every node.
				return false;
			}

			@Override
			public void addSyncListener(final SynchronizationEvents listener) {
				synchronizer.addListener(listener);

			}

			@Override
			public void sendToServer(final SendToServerCallback callback) {
				// Adapts the caller's callback to the batch-send completion type; toString
				// delegates so the adapter prints as the caller's callback.
				synchronizer.getSyncProcess().sendToServer(new BatchSend.BatchSendComplete() {

					@Override
					public void onCompleted() {
						callback.onSent();
					}

					@Override
					public String toString() {
						return callback.toString();
					}
				});
			}

			@Override
			public void setCached(boolean cached) {
				synchronizer.getSyncProcess().setCached(cached);
			}


			@Override
			public void setSharedCache(final SharedSyncCache cache) {
				synchronizer.getSyncProcess().setSharedCache(cache);
			}

		};
	}

	@Override
	public boolean hasVersions(Addressable node) {
		return decoratedNetwork.hasVersions(node);
	}

	/**
	 * Removal is handled by the wrapped network alone, and the synchronizer is not called here.
	 */
	@Override
	public boolean removeVersion(Version<?> version){
		return decoratedNetwork.removeVersion(version);
	}

}

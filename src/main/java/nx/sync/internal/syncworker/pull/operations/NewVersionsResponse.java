/*
 * Applies a batch of server versions for one node to the client network and then answers the
 * group's callbacks. Each version's statement is checked against the client network first. An
 * accepted version is applied, recorded in the sync cache and, when there is a shared cache,
 * stored there too; after that, the resolved child trees are injected unless they are stale or
 * their node is busy. A rejected removal triggers a resync of the node's local children and then
 * of the node itself, while any other rejection fails the group.
 */
package nx.sync.internal.syncworker.pull.operations;

import delight.async.flow.CallbackLatch;

import java.util.List;

import nx.core.Nx;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.nodes.v01.Reference;
import nx.core.statements.IsModifiying;
import nx.core.utils.lighttree.TreeNode;
import nx.core.utils.lighttree.ValueNode;
import nx.persistence.validationmessages.ValidationMessage;
import nx.persistence.validationmessages.ValidationMessages;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.grammars.WhenSynchronized;
import nx.sync.internal.syncworker.cache.CacheUtils;
import nx.sync.internal.syncworker.cache.SyncCache;
import nx.sync.internal.syncworker.commit.CommitUtils;
import nx.sync.internal.syncworker.pull.PullProcess;
import nx.sync.internal.syncworker.pull.PullUtils;
import nx.sync.nodes.v01.VersionedNode;
import nx.versions.NxVersionsExt;
import nx.versions.VersionedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;

public class NewVersionsResponse
		extends
			PullResponse<RequestNewVersionsOperation> {

	/**
	 * These are applied in list order. Processing stops at the first version the client network
	 * rejects, and earlier versions stay applied.
	 */
	private final List<ChainedVersionData> versions;
	/**
	 * These are node trees sent along with the versions. Each one is filtered against local state
	 * before it is injected.
	 */
	private final List<TreeNode<VersionedNode>> resolvedChildren;

	@Override
	public final void apply(final PullProcess process) {
		final VersionedNetwork clientNetwork = process.getSyncProcess()
				.getDependencies().getClientNetwork();

		for (final ChainedVersionData serverVersion : versions) {
			final ValidationMessage check = serverVersion.getDoStatement()
					.isPossible(clientNetwork);

			if (ValidationMessages.isImpossible(check)) {
				// A rejected removal is not fatal: each child of the node in the client network is
				// synchronized first, and the node is then requested again.
				if (serverVersion.getDoStatement().getKind() == IsModifiying.Modification.REMOVE) {
					updateChildrenAndRequestAnew(process, check
							.asMessage(serverVersion.getDoStatement()));
				} else {
					callFailureCallback(process, serverVersion, check);
				}
				// This ends the whole batch, so the CHANGED callbacks and the synced notification
				// below are not sent; the chosen branch answers the callbacks instead.
				return;
			}

			assert !NxVersionsExt.isUndefinedVersion(Nx
					.reference(serverVersion)) : "New version should never be undefined version.";

			// The result of applying the statement in the client network is what notifyNewVersion
			// later receives.
			final ChainedVersionData resultInSlave = (ChainedVersionData) clientNetwork
					.processStatement((AbstractNetworkStatement) serverVersion
							.getDoStatement());

			// Versions are processed in sequential order, so each server
			// version is recorded as the latest one right away
			process
					.getSyncProcess()
					.getSyncCache()
					.setLatestVersionSynchronizedFromServer(
							serverVersion.getHook(), serverVersion);

			if (process.getSyncProcess().getSharedCache() != null) {
				CacheUtils.storeNewVersionInSharedCache(serverVersion, process
						.getSyncProcess().getSharedCache(), clientNetwork);
			}

			// This loop runs once per applied version, so with three versions every resolved child
			// is checked and possibly injected three times.
			for (final TreeNode<VersionedNode> resolvedChild : resolvedChildren) {
				final TreeNode<VersionedNode> clearedResolved = clearAlreadyResolvedNodes(
						process, resolvedChild);

				if (clearedResolved != null) {
					injectResolvedChildrenNodesIntoLocalNetwork(process,
							clearedResolved, clientNetwork);
				}
			}

			PullUtils.notifyNewVersion(resultInSlave, process);
		}

		// This is reached only when every version was accepted. An empty version list still
		// reports CHANGED.
		PullUtils.triggerPrimaryCallback(this).thenDo(
				getPullOperations().getNode(), SynchronizationResult.CHANGED);
		PullUtils.triggerSecondaryCallbacks(this).thenDo(
				getPullOperations().getNode(), SynchronizationResult.CHANGED);
		PullUtils.notifySynced(this, process);
	}

	/**
	 * Returns null to skip a resolved tree. Otherwise it returns a new tree with the same value
	 * and the same children, but only when the tree's version is newer than the local network's
	 * latest version of that node.
	 */
	private final TreeNode<VersionedNode> clearAlreadyResolvedNodes(
			final PullProcess process,
			final TreeNode<VersionedNode> toBeCleared) {
		final VersionedNetwork clientNetwork = process.getSyncProcess()
				.getDependencies().getClientNetwork();

		final Reference<?> node = Nx.reference(toBeCleared.getValue()
				.getNode());

		// A node that the sync cache reports as synchronizing or resolving is skipped along with
		// its whole subtree.
		if (isNodeSynchronizing(process, node)) {
			return null;
		}

		final int latestLocalVersion = clientNetwork.getLatestVersionForNode(
				node).getVersionNumber();

		// For example, a resolved version 4 against a local latest of 4 returns null, while
		// version 5 is kept.
		if (toBeCleared.getValue().getVersion().getVersionNumber() <= latestLocalVersion) {
			return null;
		}

		// Only the root's version is checked here; the child trees are copied over unfiltered.
		final ValueNode<VersionedNode> cleared = new ValueNode<nx.sync.nodes.v01.VersionedNode>(
				toBeCleared.getValue());
		for (final TreeNode<VersionedNode> child : toBeCleared.getChildren()) {
			cleared.addChild(child);
		}
		return cleared;
	}

	private void injectResolvedChildrenNodesIntoLocalNetwork(
			final PullProcess process,
			final TreeNode<VersionedNode> resolvedChild,
			final VersionedNetwork clientNetwork) {
		ResolvedNodeResponse.injectResolvedNodesIntoLocalNetwork(resolvedChild,
				process.getSyncProcess(), clientNetwork);
	}

	/**
	 * True while the sync cache has the node either synchronizing or resolving.
	 */
	private final boolean isNodeSynchronizing(final PullProcess process,
			final Reference<?> node) {
		final SyncCache syncCache = process.getSyncProcess().getSyncCache();
		return syncCache.isSynchronizing(node) || syncCache.isResolving(node);
	}

	/**
	 * The error lists the version numbers of the whole batch, not only the rejected one. The node
	 * is then marked conflicted before it is marked synced.
	 */
	private final void callFailureCallback(final PullProcess process,
			final ChainedVersionData serverVersion,
			final ValidationMessage check) {
		final Exception exception = new Exception(
				"Received invalid new version from server with number ["
						+ serverVersion.getVersionNumber() + "].\n"
						+ "  Error while applying to local network ["
						+ check.asMessage(serverVersion.getDoStatement())
						+ "]\n" + "  Versions to be applied: ["
						+ CommitUtils.extractVersionNumbersFromVersions(this.versions)
						+ "]");

		PullUtils.triggerPrimaryCallback(this).onFailure(exception);
		PullUtils.triggerSecondaryCallbacks(this).onFailure(exception);
		PullUtils.notifyConflicted(this, process);
		PullUtils.notifySynced(this, process);
	}

	private final void updateChildrenAndRequestAnew(final PullProcess process,
			final String originalError) {
		final VersionedNetwork clientNetwork = process.getSyncProcess()
				.getDependencies().getClientNetwork();
		final List<String> nodeChildren = Nx.getChildrenReferences()
				.ofNode(getPullOperations().getNode()).in(clientNetwork);

		// With no local children there is nothing to resync, so both callbacks fail at once with
		// the original validation message.
		if (nodeChildren.size() == 0) {
			final Exception exception = new Exception(
					"Received invalid version from server.\n" + "  Failure message: ["
							+ originalError + "]");
			PullUtils.triggerPrimaryCallback(this).onFailure(exception);
			PullUtils.triggerSecondaryCallbacks(this).onFailure(exception);
			return;
		}

		// The latch is sized to the number of children. onCompleted requests the node again, while
		// onFailed passes the error to the group's callbacks.
		final CallbackLatch latch = new CallbackLatch(nodeChildren.size()) {

			@Override
			public void onFailed(final Throwable t) {
				PullUtils.triggerPrimaryCallback(NewVersionsResponse.this)
						.onFailure(t);
				PullUtils.triggerSecondaryCallbacks(NewVersionsResponse.this)
						.onFailure(t);
			}

			@Override
			public void onCompleted() {
				requestNodeAnew(process);
			}

		};
		// Each child is submitted as its own synchronization request through receiveFromClient.
		for (final String child : nodeChildren) {
			requestVersionsForChild(child, process, latch);
		}
	}

	private final void requestVersionsForChild(final String child,
			final PullProcess process, final CallbackLatch latch) {
		process
				.getSyncProcess()
				.receiveFromClient(
						new SynchronizeNodeRequest(Nx.reference(child),
								new WhenSynchronized() {

									// Defined, undefined and unauthorized outcomes all register as
									// success; only onFailure registers a failure with the latch.
									@Override
									public void thenDo(final Object node,
											final SynchronizationResult result) {
										latch.registerSuccess();
									}

									@Override
									public void onUndefined(
											final Reference<?> node) {
										latch.registerSuccess();
									}

									@Override
									public void onUnauthorized(
											final InvalidAuthorizationCause cause,
											final String message) {
										latch.registerSuccess();
									}

									@Override
									public void onFailure(final Throwable t) {
										latch.registerFail(t);
									}

								}));
	}

	/**
	 * Submits a new client synchronization request for the group's node and forwards its outcome
	 * to the group's callbacks. Every branch ends with notifySynced.
	 */
	private final void requestNodeAnew(final PullProcess process) {
		process
				.getSyncProcess()
				.receiveFromClient(
						new SynchronizeNodeRequest(getPullOperations()
								.getNode(), new WhenSynchronized() {

							@Override
							public void thenDo(final Object node,
									final SynchronizationResult result) {
								PullUtils.triggerPrimaryCallback(
										NewVersionsResponse.this).thenDo(node,
										result);
								PullUtils.triggerSecondaryCallbacks(
										NewVersionsResponse.this).thenDo(node,
										result);
								PullUtils.notifySynced(
										NewVersionsResponse.this, process);
							}

							@Override
							public void onUndefined(final Reference<?> node) {
								final Exception exception = new Exception(
										"Child node cannot be loaded. Child is not defined.\n"
												+ "  Child node: [" + node + "]");
								PullUtils
										.triggerPrimaryCallback(
												NewVersionsResponse.this)
										.onFailure(exception);
								PullUtils
										.triggerSecondaryCallbacks(
												NewVersionsResponse.this)
										.onFailure(exception);
								PullUtils.notifySynced(
										NewVersionsResponse.this, process);
							}

							@Override
							public void onUnauthorized(
									final InvalidAuthorizationCause cause,
									final String message) {
								PullUtils
										.triggerPrimaryCallback(
												NewVersionsResponse.this)
										.onUnauthorized(cause, message);
								PullUtils
										.triggerSecondaryCallbacks(
												NewVersionsResponse.this)
										.onUnauthorized(cause, message);
								PullUtils.notifySynced(
										NewVersionsResponse.this, process);
							}

							// An unexpected failure is wrapped together with its cause, and it is
							// the only branch that also sends the conflicted notification, which
							// comes after synced.
							@Override
							public void onFailure(final Throwable t) {
								final Exception exception = new Exception(
										"Child node cannot be loaded. Unexpected failure while loading child.",
										t);
								PullUtils
										.triggerPrimaryCallback(
												NewVersionsResponse.this)
										.onFailure(exception);
								PullUtils
										.triggerSecondaryCallbacks(
												NewVersionsResponse.this)
										.onFailure(exception);
								PullUtils.notifySynced(
										NewVersionsResponse.this, process);
								PullUtils.notifyConflicted(
										NewVersionsResponse.this, process);
							}

						}));
	}

	public NewVersionsResponse(
			final CompressedPullOperation<RequestNewVersionsOperation> pullOperation,
			final List<ChainedVersionData> versions,
			final List<TreeNode<VersionedNode>> resolvedChildren) {
		super(pullOperation);
		this.versions = versions;
		this.resolvedChildren = resolvedChildren;
	}

}

/*
 * Fetches one node for a group of resolve operations and hands the answer to a callback from the
 * process's resolve handler. With no shared cache it asks the server at once. Otherwise it asks
 * the shared cache first. On a cache miss it either files the requests again, when the sync cache
 * already reports the node as resolving, or falls back to the server. Each path updates the
 * process log for every grouped operation before it moves on.
 */
package nx.sync.internal.syncworker.pull.operations;

import delight.async.callbacks.ValueCallback;
import delight.functional.Maybe;

import nx.core.Addressable;
import nx.core.Nx;
import nx.core.utils.lighttree.TreeNode;
import nx.sync.connections.VersionedResolveCallback;
import nx.sync.internal.syncworker.pull.PullProcess;
import nx.sync.internal.syncworker.pull.PullUtils;
import nx.sync.nodes.v01.VersionedNode;

public final class CompressedResolveNodeOperation
		extends
			CompressedPullOperation<ResolveNodeOperation> {

	@Override
	public final void scheduleResolve(final PullProcess process) {
		final VersionedResolveCallback<Addressable> callback = process
				.getResolveHandler().createCallback(this);
		PullUtils.notifySynchronizing(this, process);
		// Without a shared cache the node is resolved directly from the server; otherwise the
		// cache is tried first.
		// Operations are logged as sent before the request, since the answer may come
		// synchronously and clears the log entries of the operations it answers.
		if (process.getSyncProcess().getSharedCache() == null) {
			for (final PullOperation operation : getOperations()) {
				process.getLog().logSendToServerRequested(operation);
			}
			process.getSyncProcess().getDependencies().getMessageSender()
					.resolve(Nx.reference(getNode()), callback);
		} else {
			for (final PullOperation operation : getOperations()) {
				process.getLog().logRequestedFromCache(operation);
			}

			process
					.getSyncProcess()
					.getSharedCache()
					.get(getNode().getURI(),
							new ValueCallback<Maybe<TreeNode<VersionedNode>>>() {

								@Override
								public void onFailure(final Throwable t) {
									// A cache failure goes straight to the callback, and the
									// server is not tried.
									callback.onFailure(t);
								}

								@Override
								public void onSuccess(
										final Maybe<TreeNode<VersionedNode>> value) {
									// A cache hit resolves the node from the cached tree, and no
									// server request is made.
									if (value.is()) {
										callback.onResolve(value.value());
									} else {
										// On a miss, a node already being resolved is not
										// requested a second time. Each operation's cache log
										// entry is reset, its request is logged as a new
										// synchronization request, and the sync process then ticks
										// once.
										if (process
												.getSyncProcess()
												.getSyncCache()
												.isResolving(
														Nx.reference(getNode()))) {
											for (final PullOperation operation : getOperations()) {
												process
														.getLog()
														.resetRequestSentToCache(
																operation);
												process
														.getLog()
														.logNewSynchronizationRequest(
																operation
																		.getRequest());
											}

											process.getSyncProcess().tick();
										} else {
											for (final PullOperation operation : getOperations()) {
												process.getLog()
														.logSendToServerRequested(
																operation);
											}
											process
													.getSyncProcess()
													.getDependencies()
													.getMessageSender()
													.resolve(
															Nx.reference(getNode()),
															callback);

											// After falling back to the server, the sync process
											// ticks only when the process state has no other cache
											// requests pending.
											if (!process.getState()
													.hasRequestsFromCachePending()) {
												process.getSyncProcess()
														.tick();
											}
										}
									}
								}

							});
		}
	}

	public CompressedResolveNodeOperation(final ResolveNodeOperation firstOperation) {
		super(firstOperation);
	}

}

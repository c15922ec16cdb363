/*
 * Answers a version request that brought no new versions. The primary and then the secondary
 * callbacks receive the group's node with UNCHANGED, and the synced notification is sent only
 * after both callbacks have been called.
 */
package nx.sync.internal.syncworker.pull.operations;

import nx.core.nodes.v01.Reference;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.internal.syncworker.pull.PullProcess;
import nx.sync.internal.syncworker.pull.PullUtils;

public class NoChangesResponse
		extends
			PullResponse<RequestNewVersionsOperation> {

	@Override
	public void apply(final PullProcess process) {
		final Reference<?> node = getPullOperations().getNode();
		PullUtils.triggerPrimaryCallback(this).thenDo(node,
				SynchronizationResult.UNCHANGED);
		PullUtils.triggerSecondaryCallbacks(this).thenDo(node,
				SynchronizationResult.UNCHANGED);

		PullUtils.notifySynced(this, process);
	}

	public NoChangesResponse(
			final CompressedPullOperation<RequestNewVersionsOperation> pullOperation) {
		super(pullOperation);
	}

}

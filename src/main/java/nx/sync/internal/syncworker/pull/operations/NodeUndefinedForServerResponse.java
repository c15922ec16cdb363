/*
 * Answers a resolve group whose node is reported undefined. The group's node reference goes to
 * onUndefined on the primary and then the secondary callbacks, and the synced notification
 * follows.
 */
package nx.sync.internal.syncworker.pull.operations;

import nx.core.nodes.v01.Reference;
import nx.sync.internal.syncworker.pull.PullProcess;
import nx.sync.internal.syncworker.pull.PullUtils;

public class NodeUndefinedForServerResponse
		extends
			PullResponse<ResolveNodeOperation> {

	@Override
	public final void apply(final PullProcess process) {
		final Reference<?> node = getPullOperations().getNode();
		PullUtils.triggerPrimaryCallback(this).onUndefined(node);
		PullUtils.triggerSecondaryCallbacks(this).onUndefined(node);
		// Ends the nodeSynchronizing that was sent for the node.
		PullUtils.notifySynced(this, process);
	}

	public NodeUndefinedForServerResponse(
			final CompressedPullOperation<ResolveNodeOperation> pullOperation) {
		super(pullOperation);
	}

}

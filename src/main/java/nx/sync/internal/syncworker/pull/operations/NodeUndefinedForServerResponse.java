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
		// Unlike other responses, this does not call notifySynced.
		PullUtils.triggerPrimaryCallback(this).onUndefined(node);
		PullUtils.triggerSecondaryCallbacks(this).onUndefined(node);
	}

	public NodeUndefinedForServerResponse(
			final CompressedPullOperation<ResolveNodeOperation> pullOperation) {
		super(pullOperation);
	}

}

package nx.sync.internal.syncworker.pull.operations;

import nx.core.nodes.v01.Reference;
import nx.sync.internal.syncworker.pull.PullProcess;
import nx.sync.internal.syncworker.pull.PullUtils;

public class CompressedRequestNewVersionsOperation
		extends
			CompressedPullOperation<RequestNewVersionsOperation> {

	@Override
	public void scheduleResolve(final PullProcess process) {
		final Reference<?> nodeId = getNode();

		// Listeners are told the node is synchronizing before the request is sent, so a fast
		// callback cannot report completion first.
		PullUtils.notifySynchronizing(this, process);

		// Every grouped operation is logged as sent, even though only one request goes to the
		// server. It is logged before the request, since the answer may come synchronously and
		// clears the log entries of the operations it answers.
		for (final PullOperation operation : getOperations()) {
			process.getLog().logSendToServerRequested(operation);
		}
		process
				.getSyncProcess()
				.getDependencies()
				.getMessageSender()
				.pullVersions(
						nodeId,
						process.getPullVersionsHandler().createCallback(this));

	}

	public CompressedRequestNewVersionsOperation(
			final RequestNewVersionsOperation firstOperation) {
		super(firstOperation);
	}

}

/*
 * Reports a failed pull for the group. It passes the stored error to the primary and then the
 * secondary callbacks, then sends the conflicted notification and, last, the synced notification.
 */
package nx.sync.internal.syncworker.pull.operations;

import nx.sync.internal.syncworker.pull.PullProcess;
import nx.sync.internal.syncworker.pull.PullUtils;

public class FailureResponse<GPullOperation extends PullOperation>
		extends
			PullResponse<GPullOperation> {

	private final Throwable t;

	@Override
	public void apply(final PullProcess process) {
		PullUtils.triggerPrimaryCallback(this).onFailure(t);
		PullUtils.triggerSecondaryCallbacks(this).onFailure(t);
		PullUtils.notifyConflicted(this, process);
		PullUtils.notifySynced(this, process);
	}

	public FailureResponse(
			final CompressedPullOperation<GPullOperation> pullOperation,
			final Throwable t) {
		super(pullOperation);
		this.t = t;
	}

}

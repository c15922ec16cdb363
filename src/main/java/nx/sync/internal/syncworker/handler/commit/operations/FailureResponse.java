/*
 * Passes the connection's throwable on to the committer's callback and does nothing with the
 * process.
 */
package nx.sync.internal.syncworker.handler.commit.operations;

import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.commit.CommitUtils;

public class FailureResponse extends CommitResponse {

	private final Throwable throwable;

	public FailureResponse(final CommitRequest request, final Throwable throwable) {
		super(request);
		this.throwable = throwable;
	}

	@Override
	public void apply(final SynchronizationProcess process, final WhenApplied callback) {
		CommitUtils.triggerCallback(this).onFailure(throwable);
		// Applying the response succeeded even though the commit failed, so the engine hears
		// onSuccess.
		callback.onSuccess();
	}
}

/*
 * Hands the server's refusal cause and message to the committer's callback and then reports itself
 * applied; like FailureResponse, it does nothing with the process or the local version.
 */
package nx.sync.internal.syncworker.handler.commit.operations;

import nx.sync.InvalidAuthorizationCause;
import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.commit.CommitUtils;

public class UnauthorizedResponse extends CommitResponse {

	private final InvalidAuthorizationCause cause;
	private final String message;

	public UnauthorizedResponse(final CommitRequest request, final InvalidAuthorizationCause cause, final String message) {
		super(request);
		this.cause = cause;
		this.message = message;
	}

	@Override
	public void apply(final SynchronizationProcess process, final WhenApplied callback) {
		CommitUtils.triggerCallback(this).onUnauthorized(cause, message);
		callback.onSuccess();
	}
}

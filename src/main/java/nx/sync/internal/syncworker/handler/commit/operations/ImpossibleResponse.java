/*
 * Starts a permanent revert of the requested version and lets its outcome decide what the
 * committer hears: onImpossible with the server's version and message once the revert is done, or
 * the revert's own failure.
 */
package nx.sync.internal.syncworker.handler.commit.operations;

import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.commit.CommitUtils;
import nx.sync.internal.syncworker.revert.operations.RevertPermanentlyRequest;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * The server cannot apply the version: it is reverted for good, and the callback hears why once
 * it is.
 */
public class ImpossibleResponse extends CommitResponse {

	private final ChainedVersionData version;
	private final ValidationMessage message;

	public ImpossibleResponse(final CommitRequest request, final ChainedVersionData version,
			final ValidationMessage message) {
		super(request);
		this.version = version;
		this.message = message;
	}

	@Override
	public void apply(final SynchronizationProcess process, final WhenApplied callback) {
		CommitUtils.revertPermanently(getRequest(), process, new RevertPermanentlyRequest.WhenPermanentlyReverted() {

			@Override
			public void onReverted() {
				CommitUtils.triggerCallback(ImpossibleResponse.this).onImpossible(version, message);
			}

			@Override
			public void onFailure(final Throwable t) {
				CommitUtils.triggerCallback(ImpossibleResponse.this).onFailure(t);
			}
		});
		// Called right after the revert is started, without waiting for onReverted; the engine can
		// move on while the revert is still pending.
		callback.onSuccess();
	}
}

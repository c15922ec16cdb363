package nx.sync.internal.syncworker.handler.commit.operations;

import nx.core.Nx;
import nx.core.nodes.v01.Reference;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.grammars.WhenSynchronized;
import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.commit.CommitUtils;
import nx.sync.internal.syncworker.pull.operations.SynchronizeNodeRequest;
import nx.sync.internal.syncworker.revert.operations.ApplicationRequest;
import nx.sync.internal.syncworker.revert.operations.RevertTemporarilyRequest;

/**
 * The server has versions of the node that the client lacks: the version is reverted, the node is
 * pulled first (the priority pull), and the version is then applied again on top of the pulled
 * versions, to be committed anew. Where the pull fails, the reverted version is dropped and the
 * callback hears the failure.
 */
public class UndoAndPullVersionsResponse extends CommitResponse {

	public UndoAndPullVersionsResponse(final CommitRequest request) {
		super(request);
	}

	@Override
	public void apply(final SynchronizationProcess process, final WhenApplied callback) {
		// The revert comes first so the pulled versions land on the node as the server last had
		// it; the request is kept to reapply or drop the version later.
		final RevertTemporarilyRequest revertRequest = CommitUtils.revertTemporarily(getRequest(), process);
		// Handed in through receiveFromCommitProcess: this is the priority pull the class comment
		// describes.
		process.receiveFromCommitProcess(new SynchronizeNodeRequest(Nx.reference(getCommittedVersion().getHook()),
				new WhenSynchronized() {

					@Override
					public void thenDo(final Object data, final SynchronizationResult res) {
						CommitUtils.reapply(getCommittedVersion(), revertRequest, process);
					}

					@Override
					public void onUndefined(final Reference<?> node) {
						CommitUtils.reapply(getCommittedVersion(), revertRequest, process);
					}

					@Override
					public void onUnauthorized(final InvalidAuthorizationCause cause, final String message) {
						// The version is dropped before the callback hears the refusal, so the
						// client network no longer holds it by then.
						drop(revertRequest, process);
						CommitUtils.triggerCallback(UndoAndPullVersionsResponse.this).onUnauthorized(cause, message);
					}

					@Override
					public void onFailure(final Throwable t) {
						drop(revertRequest, process);
						CommitUtils.triggerCallback(UndoAndPullVersionsResponse.this).onFailure(t);
					}
				}));
		// Counts as applied at once; reapplying or dropping happens whenever the pull answers.
		callback.onSuccess();
	}

	/**
	 * The application is logged and then cleared at once, so the version stays reverted, as the
	 * class comment describes for a failed pull.
	 */
	private void drop(final RevertTemporarilyRequest revertRequest, final SynchronizationProcess process) {
		final ApplicationRequest dropped = new ApplicationRequest(revertRequest, getCommittedVersion());
		process.getRevertProcess().getLog().logToApply(dropped);
		process.getRevertProcess().getLog().clear(dropped);
	}
}

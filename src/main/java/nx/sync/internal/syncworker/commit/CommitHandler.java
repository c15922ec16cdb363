/*
 * Turns the server's answer to one commit into a response object and hands it to the
 * synchronization process. Each callback is bound to the request it was created for, and every
 * outcome wraps that request in a response type matching the outcome before calling
 * receiveFromServer. Only a successful commit also notifies the monitor that the committed node
 * was synchronized.
 */
package nx.sync.internal.syncworker.commit;

import nx.core.Nx;
import nx.core.nodes.v01.Reference;
import nx.persistence.validationmessages.ValidationMessage;
import nx.persistence.validationmessages.ValidationMessages;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.SynchronizerCommitCallback;
import nx.sync.internal.syncworker.handler.commit.operations.CommitRequest;
import nx.sync.internal.syncworker.handler.commit.operations.FailureResponse;
import nx.sync.internal.syncworker.handler.commit.operations.ImpossibleResponse;
import nx.sync.internal.syncworker.handler.commit.operations.PredecessorInvalidResponse;
import nx.sync.internal.syncworker.handler.commit.operations.SuccessfullyCommittedResponse;
import nx.sync.internal.syncworker.handler.commit.operations.UnauthorizedResponse;
import nx.sync.internal.syncworker.handler.commit.operations.UndoAndPullVersionsResponse;
import nx.versions.nodes.ChainedVersion;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * Wrapping callbacks implementations for commit operations.
 */
public final class  CommitHandler{
	
	private final SynchronizationProcess syncProcess;
	
	/**
	 * Holds the request so each server outcome can be paired with the commit that caused it; the
	 * version arguments from the sender are used only in the success and impossible outcomes.
	 */
	private class CommitCallback implements SynchronizerCommitCallback {

		private final CommitRequest request;
		
		public CommitCallback(final CommitRequest request){
			this.request=request;
		}
		
		@Override
		public void onSuccess(final ChainedVersionData committedVersion, final Reference<ChainedVersionData> serverVersion, final int newVersionNumber,
				final Reference<ChainedVersionData> previousVersion) {

			// The notification names the node by the hook of the committed version's do statement,
			// and it is sent before the response is queued.
			syncProcess.getMonitor().getSyncNotifiyer().nodeSynchronized(Nx.reference(committedVersion.getDoStatement().getHook()));
			syncProcess.receiveFromServer(new SuccessfullyCommittedResponse(request, committedVersion, serverVersion, newVersionNumber, previousVersion));
		}
		
		@Override
		public void onPredecessorImpossible(final ChainedVersion committedVersion) {
			syncProcess.receiveFromServer(new PredecessorInvalidResponse(request));
		}
		
		@Override
		public void onUndoAndPullVersion(final ChainedVersion committedVersion) {
			syncProcess.receiveFromServer(new UndoAndPullVersionsResponse(request));
		}

		@Override
		public void onFailure(final Throwable t) {
			syncProcess.receiveFromServer(new FailureResponse(request, t));
		}

		@Override
		public void onUnauthorized(final InvalidAuthorizationCause cause, final String message) {
			syncProcess.receiveFromServer(new UnauthorizedResponse(request, cause, message));
		}
		
		@Override
		public void onImpossible(final ChainedVersionData version, final ValidationMessage message) {
			// Precondition: the server passes a message that ValidationMessages classes as
			// impossible; with assertions off this is not checked.
			assert(ValidationMessages.isImpossible(message));
			syncProcess.receiveFromServer(new ImpossibleResponse(request, version, message));
		}
	}

		
	/**
	 * Creates a fresh callback for each request; nothing is cached or shared between requests.
	 */
	public SynchronizerCommitCallback createCallback(final CommitRequest request) {
		return new CommitCallback(request);
	}
	
	public CommitHandler(final SynchronizationProcess commitProcess) {
		super();
		this.syncProcess=commitProcess;
	}


}

/*
 * Turns the outcomes of a version lookup into pull responses. createCallback binds a callback to
 * one compressed version request, and each callback method wraps its outcome with that operation
 * into a response. The response goes to the pull process, which logs it and ticks the
 * synchronization process. The response is applied later in the pull cycle, not here.
 */
package nx.sync.internal.syncworker.pull;

import java.util.List;

import nx.core.utils.lighttree.TreeNode;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.internal.syncworker.cache.PullVersionsCallbackFromCache;
import nx.sync.internal.syncworker.pull.operations.CompressedPullOperation;
import nx.sync.internal.syncworker.pull.operations.FailureResponse;
import nx.sync.internal.syncworker.pull.operations.NewVersionsResponse;
import nx.sync.internal.syncworker.pull.operations.NoChangesResponse;
import nx.sync.internal.syncworker.pull.operations.PullResponse;
import nx.sync.internal.syncworker.pull.operations.RequestNewVersionsOperation;
import nx.sync.internal.syncworker.pull.operations.UnauthorizedResponse;
import nx.sync.nodes.v01.VersionedNode;
import nx.versions.nodes.v01.ChainedVersionData;

public class PullVersionsHandler {

	/**
	 * A non-static inner class, so every callback reaches the outer handler's pull process.
	 */
	private class PullVersionsCallbackHandler implements PullVersionsCallbackFromCache {

		/**
		 * Every response this callback creates carries this operation, which links it back to the
		 * requests it answers.
		 */
		private final CompressedPullOperation<RequestNewVersionsOperation> operation;

		public void onNewVersions(List<ChainedVersionData> versions, List<TreeNode<VersionedNode>> resolvedChildren) {
			/* the received version data is passed on as a response and applied later */
			
			final PullResponse<?> response = new NewVersionsResponse(operation, versions, resolvedChildren);
			process.receiveFromServerOrCache(response);
		}

		public void onFailure(Throwable t) {
			final PullResponse<?> response = new FailureResponse<RequestNewVersionsOperation>(operation, t);
			process.receiveFromServerOrCache(response);
		}

		public void onUnchanged() {
			final PullResponse<?> response = new NoChangesResponse(operation);
			process.receiveFromServerOrCache(response);
		}

		/**
		 * Handled the same as an unchanged node: both outcomes produce a no-changes response.
		 */
		public void onNewerVersionsAlreadyReceived() {
			final PullResponse<?> response = new NoChangesResponse(operation);
			process.receiveFromServerOrCache(response);
		}

		public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
			final PullResponse<?> response = new UnauthorizedResponse<RequestNewVersionsOperation>(operation, cause, message);
			process.receiveFromServerOrCache(response);
		}

		public PullVersionsCallbackHandler(CompressedPullOperation<RequestNewVersionsOperation> operation) {
			this.operation = operation;
		}
		
	}
	
	private final PullProcess process;
	
	public PullVersionsCallbackFromCache createCallback(CompressedPullOperation<RequestNewVersionsOperation> operation) {
		return new PullVersionsCallbackHandler(operation);
	}
	
	public PullVersionsHandler(PullProcess process) {
		this.process = process;
	}
	
}

/*
 * Adapts the outcomes of resolving a node into pull responses. The callback made for a compressed
 * resolve operation wraps each outcome, together with that operation, in a response and hands it
 * to the pull process, which logs it and ticks the synchronization process.
 */
package nx.sync.internal.syncworker.pull;

import nx.core.Addressable;
import nx.core.nodes.v01.Reference;
import nx.core.utils.lighttree.TreeNode;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.connections.VersionedResolveCallback;
import nx.sync.internal.syncworker.pull.operations.CompressedPullOperation;
import nx.sync.internal.syncworker.pull.operations.FailureResponse;
import nx.sync.internal.syncworker.pull.operations.NodeUndefinedForServerResponse;
import nx.sync.internal.syncworker.pull.operations.PullResponse;
import nx.sync.internal.syncworker.pull.operations.ResolveNodeOperation;
import nx.sync.internal.syncworker.pull.operations.ResolvedNodeResponse;
import nx.sync.internal.syncworker.pull.operations.UnauthorizedResponse;
import nx.sync.nodes.v01.VersionedNode;

public class ResolveHandler {
	
	private final PullProcess pullProcess;

	public VersionedResolveCallback<Addressable> createCallback(CompressedPullOperation<ResolveNodeOperation> operation) {
		// A new callback is made on each call, and each one keeps the operation it was created
		// for.
		return new VersionedResolveCallback<Addressable>() {

			public void onResolve(TreeNode<VersionedNode> versions) {
				PullResponse<?> response = new ResolvedNodeResponse(operation, versions);
				pullProcess.receiveFromServerOrCache(response);
			}

			public void onFailure(Throwable t) {
				PullResponse<?> response = new FailureResponse<ResolveNodeOperation>(operation, t);
				pullProcess.receiveFromServerOrCache(response);		
			}

			
			// The node argument is not used; the response is built from the operation, which
			// already holds its node.
			public void onUndefined(Reference<?> node) {
				PullResponse<?> response = new NodeUndefinedForServerResponse(operation);
				pullProcess.receiveFromServerOrCache(response);		
			}

			public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
				PullResponse<?> response = new UnauthorizedResponse<ResolveNodeOperation>(operation, cause, message);
				pullProcess.receiveFromServerOrCache(response);		
			}
		};
	}
	
	public ResolveHandler(PullProcess pullProcess) {
		this.pullProcess = pullProcess;
	}

}

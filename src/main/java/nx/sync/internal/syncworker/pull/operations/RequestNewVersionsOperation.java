/*
 * A pull operation whose group, CompressedRequestNewVersionsOperation, fetches the node's versions
 * through pullVersions.
 */
package nx.sync.internal.syncworker.pull.operations;

public class RequestNewVersionsOperation extends PullOperation {

	public RequestNewVersionsOperation(final SynchronizeNodeRequest request) {
		super(request);
	}

	@Override
	public CompressedPullOperation<?> asCompressedOperation() {
		return new CompressedRequestNewVersionsOperation(this);
	}

}

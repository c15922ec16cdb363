/*
 * A pull operation that starts a CompressedResolveNodeOperation group, which resolves the node
 * from the shared cache or the server.
 */
package nx.sync.internal.syncworker.pull.operations;

public final class ResolveNodeOperation extends PullOperation {

	public ResolveNodeOperation(final SynchronizeNodeRequest request) {
		super(request);
	}

	@Override
	public CompressedPullOperation<?> asCompressedOperation() {
		return new CompressedResolveNodeOperation(this);
	}

}

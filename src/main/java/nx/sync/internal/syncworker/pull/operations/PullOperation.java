/*
 * Wraps one node synchronization request, and each subclass builds the matching operation group
 * for it.
 */
package nx.sync.internal.syncworker.pull.operations;

public abstract class PullOperation {

	private final SynchronizeNodeRequest request;

	public SynchronizeNodeRequest getRequest() {
		return this.request;
	}

	public abstract CompressedPullOperation<?> asCompressedOperation();

	public PullOperation(final SynchronizeNodeRequest request) {
		this.request = request;
	}

}

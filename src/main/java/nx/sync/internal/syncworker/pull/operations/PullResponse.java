/*
 * Holds the operation group a response answers. Subclasses use that group in apply to reach its
 * node and callbacks.
 */
package nx.sync.internal.syncworker.pull.operations;

import nx.sync.internal.syncworker.pull.PullProcess;

public abstract class PullResponse<GPullOperation extends PullOperation> {

	private final CompressedPullOperation<GPullOperation> pullOperation;

	public abstract void apply(PullProcess process);

	public CompressedPullOperation<GPullOperation> getPullOperations() {
		return this.pullOperation;
	}

	public PullResponse(
			final CompressedPullOperation<GPullOperation> pullOperations) {
		this.pullOperation = pullOperations;
	}

}

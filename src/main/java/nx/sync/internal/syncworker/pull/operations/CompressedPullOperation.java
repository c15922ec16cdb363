/*
 * Collects pull operations, starting with the one given to the constructor and appending later
 * ones in order. The group's node is read from the first operation's request, and subclasses
 * decide in scheduleResolve how the group is fetched.
 */
package nx.sync.internal.syncworker.pull.operations;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import nx.core.nodes.v01.Reference;
import nx.sync.internal.syncworker.pull.PullProcess;

public abstract class CompressedPullOperation<GOperation extends PullOperation> {

	private final List<GOperation> operations = new LinkedList<GOperation>();

	public abstract void scheduleResolve(PullProcess process);

	public Reference<?> getNode() {
		// Index 0 always exists, because the constructor adds the first operation before anything
		// else can run.
		return this.operations.get(0).getRequest().getNodeId();
	}

	public List<GOperation> getOperations() {
		return Collections.unmodifiableList(operations);
	}

	public void addOperation(final PullOperation operation) {
		@SuppressWarnings("unchecked") final GOperation castedOperation = (GOperation) operation;
		this.operations.add(castedOperation);
	}

	public CompressedPullOperation(final GOperation firstOperation) {
		this.operations.add(firstOperation);
	}

}

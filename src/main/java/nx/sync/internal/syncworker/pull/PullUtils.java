/*
 * Static helpers for the pull cycle. They group operations by the node they request, flatten
 * responses into operations and operations into requests for the set arithmetic in PullState, and
 * pick the request callbacks tied to a response. They also forward node events to the monitor's
 * sync notifier. None of the methods keeps state; the only shared value is a callback that ignores
 * every event.
 */
package nx.sync.internal.syncworker.pull;

import java.util.ArrayList;
import java.util.List;

import nx.core.domain.InternalNetwork;
import nx.core.nodes.v01.Reference;
import nx.core.statements.IsModifiying;
import nx.persistence.ModifyingStatement;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.grammars.WhenSynchronized;
import nx.sync.internal.syncworker.pull.operations.CompressedPullOperation;
import nx.sync.internal.syncworker.pull.operations.PullOperation;
import nx.sync.internal.syncworker.pull.operations.PullResponse;
import nx.sync.internal.syncworker.pull.operations.SynchronizeNodeRequest;
import nx.versions.nodes.v01.ChainedVersionData;

public class PullUtils {

	/**
	 * this method has O(n*m) complexity
	 */
	public static final List<CompressedPullOperation<?>> compressOperations(List<PullOperation> operations) {
		// Each operation joins the first group whose node equals its request's node id, or starts
		// a new group, and groups keep the order of first appearance. For nodes A, B, A the result
		// is group A with two operations and group B with one.
		List<CompressedPullOperation<?>> result = new ArrayList<CompressedPullOperation<?>>(operations.size());
		
		/* add every operation, grouped by the requested node */
		for (final PullOperation operation : operations) {
			addOperation(operation, result);
		}
		
		return result;
	}
	
	/** 
	 * adds the operation to the given list, either by adding it to an existing list (with same resolved node) or by creating a new compressed operation
	 * you should always use the returned operation instead of your input operation
	 * */
	private static final CompressedPullOperation<?> addOperation(PullOperation forOperation, List<CompressedPullOperation<?>> inList) {
		for (CompressedPullOperation<?> compressedOperation : inList) {
			// Node and node id are compared with equals, so grouping depends on how those types
			// define equality.
			if (compressedOperation.getNode().equals(forOperation.getRequest().getNodeId())) {
				/* already pulling the requested node => just add to that */
				compressedOperation.addOperation(forOperation);
				
				return compressedOperation;
			}
		}
		
		// The first operation for a node produces the group itself; later operations for that node
		// are only appended to it.
		CompressedPullOperation<?> compressedOperation = forOperation.asCompressedOperation();
		inList.add(compressedOperation);
		
		return compressedOperation;
	}
	
	public final static List<SynchronizeNodeRequest> extractRequests(List<PullOperation> operations) {
		// One request per operation, in the same order; two operations of one request yield it
		// twice, which the removeAll calls in the callers tolerate.
		List<SynchronizeNodeRequest> requests = new ArrayList<SynchronizeNodeRequest>(operations.size());
		
		for (PullOperation operation: operations) {
			requests.add(operation.getRequest());
		}
		
		return requests;
	}
	
	public final static List<PullOperation> extractPullOperations(List<PullResponse<?>> responses) {
		List<PullOperation> operations = new ArrayList<PullOperation>(responses.size());
		
		for (PullResponse<?> response : responses) {
			// A response can carry several operations, so the result can be longer than the input.
			operations.addAll(response.getPullOperations().getOperations());
		}
		
		return operations;
	}
	

	/**
	 * Returns the first operation's callback rather than calling it; only the assertion checks
	 * that at least one operation exists.
	 */
	final public static WhenSynchronized triggerPrimaryCallback(PullResponse<?> forResponse) {
		List<? extends PullOperation> operations = forResponse.getPullOperations().getOperations();
		
		assert((operations.size()>= 1));
		
		return operations.get(0).getRequest().getCallback();
	}
	
	/**
	 * The returned callback forwards each event to the callbacks at index 1 onward, leaving index
	 * 0 to the primary callback. With three operations the second and third callbacks are reached;
	 * with one or none the shared no-op callback is returned.
	 */
	final public static WhenSynchronized triggerSecondaryCallbacks(PullResponse<?> response) {
		final List<? extends PullOperation> operations = response.getPullOperations().getOperations();
		
		/* no secondary callbacks, if no more than primary */
		if (operations.size() <= 1) return DO_NOTHING_CALLBACK;
		
		return new WhenSynchronized() {

			public void thenDo(Object node, SynchronizationResult result) {
				for (int i=1;i<=operations.size()-1;i++) {
					getCallback(i).thenDo(node, result);
				}
			}

			public void onUndefined(Reference<?> node) {
				for (int i=1;i<=operations.size()-1;i++) {
					getCallback(i).onUndefined(node);
				}
			}

			public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
				for (int i=1;i<=operations.size()-1;i++) {
					getCallback(i).onUnauthorized(cause, message);
				}
			}

			public void onFailure(Throwable t) {
				for (int i=1;i<=operations.size()-1;i++) {
					getCallback(i).onFailure(t);
				}						
			}

			// The callback is looked up from the operation list each time an event is forwarded.
			private final WhenSynchronized getCallback(int idx) {
				return operations.get(idx).getRequest().getCallback();
			}
		};
	}

	/**
	 * Stateless, so this one instance serves every response that has no secondary callbacks.
	 */
	private final static WhenSynchronized DO_NOTHING_CALLBACK = new WhenSynchronized() {

		public void thenDo(Object node, SynchronizationResult result) {
			/* nothing to do! */
		}

		public void onUndefined(Reference<?> node) {
			/* nothing to do! */
		}

		public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
			/* nothing to do! */
		}

		public void onFailure(Throwable t) {
			/* nothing to do! */
		}
	};
	
	
	/**
	 * Reports the compressed operation's node; the other notify methods take the node from the
	 * response's operation group instead.
	 */
	final public static void notifySynchronizing(CompressedPullOperation<?> operation, PullProcess process) {
		process.getSyncProcess().getMonitor().getSyncNotifiyer().nodeSynchronizing(operation.getNode());
	}
	
	final public static void notifySynced(PullResponse<?> forResponse, PullProcess process) {
		process.getSyncProcess().getMonitor().getSyncNotifiyer().nodeSynchronized(forResponse.getPullOperations().getNode());
	}

	final public static void notifyConflicted(PullResponse<?> forResponse, PullProcess process) {
		process.getSyncProcess().getMonitor().getSyncNotifiyer().nodeConflicted(forResponse.getPullOperations().getNode());
	}

	final public static void notifyNewVersion(ChainedVersionData newVersion, PullProcess process) {
		process.getSyncProcess().getMonitor().getSyncNotifiyer().newVersion(newVersion);
	}

	/**
	 * Unwraps each persisted statement to its modifying statement for the monitor.
	 */
	public static void notifyResolved(List<ModifyingStatement> statements, PullProcess process) {
		List<IsModifiying<InternalNetwork>> extractedStatements = new ArrayList<>(statements.size());
		for (ModifyingStatement statement : statements) {
			extractedStatements.add(statement.getStatement());
		}
		process.getSyncProcess().getMonitor().getSyncNotifiyer().nodesResolved(extractedStatements);
	}

}

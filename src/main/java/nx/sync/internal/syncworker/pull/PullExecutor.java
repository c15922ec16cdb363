/*
 * Drives the three steps of a pull cycle over the shared PullLog. It turns unscheduled
 * synchronization requests into operations and schedules them per node, marks requested operations
 * as sent and sends the read messages, and applies received responses. Each step reads lists that
 * PullState derives from the log and writes back to that log. The assertions fix when each step
 * may run; for example, scheduling is only allowed while no sent request is still unanswered.
 */
package nx.sync.internal.syncworker.pull;

import delight.async.callbacks.SimpleCallback;

import java.util.ArrayList;
import java.util.List;

import nx.sync.internal.syncworker.pull.operations.CompressedPullOperation;
import nx.sync.internal.syncworker.pull.operations.PullOperation;
import nx.sync.internal.syncworker.pull.operations.PullResponse;
import nx.sync.internal.syncworker.pull.operations.SynchronizeNodeRequest;

public class PullExecutor {

	private final PullProcess pullProcess;

	public final void doScheduleResolveFromCacheOrServer() {
		assert(!pullProcess.getState().hasSentAndUnansweredSynchronizationRequests()):"There should be no unfulfilled requrests to the server.";
		assert(pullProcess.getState().hasUnscheduledSynchronizationRequests()):"There should be requests to be sent.";
		
		// The list is a fresh copy built by PullState, so logging inside the loop does not change
		// what is being iterated.
		final List<SynchronizeNodeRequest> unscheduledRequests = pullProcess.getState().getUnscheduledSynchronizationRequests();
		assert(unscheduledRequests.size() > 0);
		final List<PullOperation> pullOperations = new ArrayList<>(unscheduledRequests.size());
		
		for (final SynchronizeNodeRequest request : unscheduledRequests) {
			final PullOperation pullOperation = request.determineOperation(pullProcess);
			// Logging the operation as resolve-scheduled is what takes its request out of the
			// unscheduled set; the assertion after the loop holds only if every request reaches
			// this line.
			pullProcess.getLog().logResolveScheduled(pullOperation);
			
			pullOperations.add(pullOperation);
		}
		assert(!pullProcess.getState().hasUnscheduledSynchronizationRequests()):"All requests should have been sent.";
		
		// Operations for the same node are merged, so requests for nodes A, B, A lead to two
		// scheduled resolves, not three.
		final List<CompressedPullOperation<?>> compressedOperations = PullUtils.compressOperations(pullOperations);
		for (CompressedPullOperation<?> compressedOperation : compressedOperations) {
			compressedOperation.scheduleResolve(pullProcess);
		}
	}
	
	public final void doSentToServer() {
		assert(pullProcess.getState().hasUnsentRequests());
		
		// getUnsentRequests returns a new list, so adding to the sent log while iterating is
		// allowed; after the loop no requested operation is left unsent.
		final List<PullOperation> unsentRequests = pullProcess.getState().getUnsentRequests();
		for (final PullOperation operation : unsentRequests) {
			pullProcess.getLog().logSentToServer(operation);
		}
		
		assert(pullProcess.getState().hasSentAndUnansweredSynchronizationRequests());
		assert(!pullProcess.getState().hasUnsentRequests());

		pullProcess.getSyncProcess().getDependencies().getMessageSender().sendReadMessagesToServer(new SimpleCallback() {

			@Override
			public void onSuccess() {
				
			}

			// On a send failure, each sent operation that still has no response gets its request
			// callback failed and is removed from every log list, together with its request.
			@Override
			public void onFailure(Throwable t) {
				final List<PullOperation> sentAndUnansweredRequests = pullProcess.getState().getSentAndUnansweredRequests();
				for (PullOperation sent : sentAndUnansweredRequests) {
					sent.getRequest().getCallback().onFailure(t);
					pullProcess.getLog().clear(sent);	
				}
			}					
		});
	}
	
	public final void doProcessResponsesFromServer() {
		// The state returns an unmodifiable view of the live log list, which clear empties, so the
		// copy is what keeps the responses to apply.
		final List<PullResponse<?>> toBeProcessed = new ArrayList<>(pullProcess.getState().getResponsesToBeProcessed());
		assert((toBeProcessed.size() > 0) && (pullProcess.getState().hasResponsesToBeProcessed()));	
		
		// Clearing first means that while a response is applied, state queries no longer see it,
		// its operations or their requests.
		pullProcess.getLog().clear(toBeProcessed);

		assert(!pullProcess.getState().hasResponsesToBeProcessed());
		assert(pullProcess.getState().getResponsesToBeProcessed().size() == 0);
		
		for (final PullResponse<?> response : toBeProcessed) {
			response.apply(pullProcess); /* apply the response to the node */

		}
	}
	
	public PullExecutor(PullProcess pullProcess) {
		this.pullProcess = pullProcess;
	}

	
}

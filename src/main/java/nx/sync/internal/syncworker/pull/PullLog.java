package nx.sync.internal.syncworker.pull;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import nx.sync.internal.syncworker.pull.operations.PullOperation;
import nx.sync.internal.syncworker.pull.operations.PullResponse;
import nx.sync.internal.syncworker.pull.operations.SynchronizeNodeRequest;

/**
 * Bookkeeping for a pull. Each list records one stage that a request or operation has reached. The
 * state works out what is still pending by subtracting one list from another, so a stage entry
 * stays in its list until the whole chain is cleared.
 */
public final class PullLog {
	
	/* synchronization requests that are not yet cleared */
	private final List<SynchronizeNodeRequest> unprocessedSynchronizationRequests = new LinkedList<SynchronizeNodeRequest>();
	
	/* operations that have been scheduled to be resolved */
	private final List<PullOperation> resolveScheduled = new LinkedList<PullOperation>();
	
	/* operations that were requested to be sent to the server */
	private final List<PullOperation> sendToServerRequested = new LinkedList<PullOperation>();
	
	/* operations that were requested from the cache */
	private final List<PullOperation> waitingForCache = new LinkedList<PullOperation>();
	
	/* requests that we already sent to the server and not yet processed */
	private final List<PullOperation> sentToServer = new LinkedList<PullOperation>();
	
	/* responses that are received and not yet processed */
	private final List<PullResponse<?>> receivedFromServerOrCache = new LinkedList<PullResponse<?>>();
	
	final public void logNewSynchronizationRequest(SynchronizeNodeRequest request){
		assert(!unprocessedSynchronizationRequests.contains(request));
		
		unprocessedSynchronizationRequests.add(request);
	}
	
	final public void logResolveScheduled(PullOperation operation){
		// This check compares an operation with a list of requests, so it can only fail if an
		// operation is equal to a request.
		assert(!unprocessedSynchronizationRequests.contains(operation));
		
		resolveScheduled.add(operation);
	}
	
	final public void logRequestedFromCache(PullOperation operation) {
		waitingForCache.add(operation);
	}
	
	final public void logSendToServerRequested(PullOperation operation) {
		sendToServerRequested.add(operation);
	}
	
	/**
	 * Drops a cache lookup together with its scheduled entry and its original request, so that
	 * request counts as unscheduled again and is picked up on the next scheduling pass.
	 */
	final public void resetRequestSentToCache(PullOperation operation) {
		assert(waitingForCache.contains(operation));
		assert(unprocessedSynchronizationRequests.contains(operation.getRequest()));
		
		waitingForCache.remove(operation);
		resolveScheduled.remove(operation);
		unprocessedSynchronizationRequests.remove(operation.getRequest());
	}
	
	final public void logSentToServer(PullOperation operation) {
		sentToServer.add(operation);
	}
	
	final public void logReceivedFromServerOrCache(PullResponse<?> response){
		assert(!receivedFromServerOrCache.contains(response));
		
		receivedFromServerOrCache.add(response);
	}

	/**
	 * The getters return read-only live views and not copies, so a caller must copy a list before
	 * anything calls clear.
	 */
	final public List<SynchronizeNodeRequest> getUnprocessedRequests() {
		return Collections.unmodifiableList(unprocessedSynchronizationRequests);
	}

	final public List<PullOperation> getWaitingForCache() {
		return Collections.unmodifiableList(waitingForCache);
	}

	final public List<PullOperation> getResolveScheduled() {
		return Collections.unmodifiableList(resolveScheduled);
	}

	final public List<PullOperation> getSendToServerRequested() {
		return Collections.unmodifiableList(sendToServerRequested);
	}

	final public List<PullOperation> getSentToServer() {
		return Collections.unmodifiableList(sentToServer);
	}

	final public List<PullResponse<?>> getReceivedFromServerOrCache() {
		return Collections.unmodifiableList(receivedFromServerOrCache);
	}
	
	/**
	 * Clearing by response removes the response, every operation it answered from each stage list,
	 * and the requests behind those operations. This ends their whole lifecycle in a single step.
	 */
	final public void clear(List<PullResponse<?>> responsesToClear) {
		receivedFromServerOrCache.removeAll(responsesToClear);
		
		final List<PullOperation> operationsToClear = PullUtils.extractPullOperations(responsesToClear);
		resolveScheduled.removeAll(operationsToClear);
		sendToServerRequested.removeAll(operationsToClear);
		sentToServer.removeAll(operationsToClear);
		waitingForCache.removeAll(operationsToClear);
		
		final List<SynchronizeNodeRequest> requestsToClear = PullUtils.extractRequests(operationsToClear);
		unprocessedSynchronizationRequests.removeAll(requestsToClear);
	}
	
	/**
	 * Removing an operation from the response list never matches a response, unless an operation
	 * is equal to a response. Only the stage lists and the request list actually change.
	 */
	public void clear(PullOperation sent) {	
		receivedFromServerOrCache.remove(sent);
		resolveScheduled.remove(sent);
		sendToServerRequested.remove(sent);
		sentToServer.remove(sent);
		waitingForCache.remove(sent);
		
		unprocessedSynchronizationRequests.remove(sent.getRequest());
	}
}

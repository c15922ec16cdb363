package nx.sync.internal.syncworker.pull;

import java.util.ArrayList;
import java.util.List;

import nx.sync.internal.syncworker.pull.operations.PullOperation;
import nx.sync.internal.syncworker.pull.operations.PullResponse;
import nx.sync.internal.syncworker.pull.operations.SynchronizeNodeRequest;

/**
 * A read-only view over PullLog. Each query works out a pending set by subtracting one logged
 * stage from another, and returns a fresh list. The exception is getResponsesToBeProcessed, which
 * returns the log's live view.
 */
public class PullState {
	
	final private PullLog log;
	
	final public List<SynchronizeNodeRequest> getUnscheduledSynchronizationRequests() {
		final List<SynchronizeNodeRequest> unscheduledRequests;
	
		/* get all requests to the synchronizer which are not in the resolve-scheduled list */
		
		/* 1.) get all requests */
		final List<SynchronizeNodeRequest> allRequests = log.getUnprocessedRequests();
		
		/* 2.) get all requests that are already in the resolve-scheduled list */
		final List<SynchronizeNodeRequest> scheduledRequests = PullUtils.extractRequests(log.getResolveScheduled());
		
		/* 3.) subtract them */
		unscheduledRequests = new ArrayList<SynchronizeNodeRequest>(allRequests.size());
		unscheduledRequests.addAll(allRequests);
		unscheduledRequests.removeAll(scheduledRequests);
		
		return unscheduledRequests;
	}

	final public List<PullOperation> getResolveScheduled() {
		final List<PullOperation> operationsWithPendingResponses;
		
		final List<PullOperation> allOperations = log.getResolveScheduled();
		final List<PullOperation> receivedOperations = PullUtils.extractPullOperations(log.getReceivedFromServerOrCache());
		
		operationsWithPendingResponses = new ArrayList<PullOperation>(allOperations.size());
		operationsWithPendingResponses.addAll(allOperations);
		operationsWithPendingResponses.removeAll(receivedOperations);

		return operationsWithPendingResponses;
	}
	
	/**
	 * An operation that is waiting for the cache stops counting once it has a response or has been
	 * sent to the server. That way, an operation that moved on to the server is not reported as a
	 * pending cache lookup.
	 */
	final public List<PullOperation> getWaitingForCache() {
		final List<PullOperation> waitingForCache = log.getWaitingForCache();
		
		
		final List<PullOperation> sentToServer = log.getSentToServer();
		final List<PullOperation> receivedFromServerOrCache = PullUtils.extractPullOperations(log.getReceivedFromServerOrCache());

		List<PullOperation> waiting = new ArrayList<PullOperation>(waitingForCache.size());
		waiting.addAll(waitingForCache);
		waiting.removeAll(receivedFromServerOrCache);
		waiting.removeAll(sentToServer);
		
		return waiting;
	}
	
	/** 
	 * has requests where came from the cache that are not yet processed? 
	 */
	final public boolean hasRequestsFromCachePending() {
		if (log.getWaitingForCache().size() == 0) return false; /* shortcut: nothing logged */
		
		if (getWaitingForCache().size() > 0) return true;
		return false;
	}
	
	/**
	 * For example, if operations A, B and C were requested and A has been sent, the result is B
	 * and C.
	 */
	final public List<PullOperation> getUnsentRequests() {
		final List<PullOperation> unsentRequests;
		
		
		
		/* 1.) get all sendToServerRequested */
		final List<PullOperation> sendToServerRequested = log.getSendToServerRequested();
		
		/* 2.) get all sent requests (sent to server) */
		final List<PullOperation> sentToServer = log.getSentToServer();
		
		unsentRequests = new ArrayList<PullOperation>(sendToServerRequested);
		/* subtract (2) from (1.) */
		unsentRequests.removeAll(sentToServer);
		
		return unsentRequests;
	}
	
	final public boolean hasUnsentRequests() {
		if (log.getSendToServerRequested().size() == 0) return false; /* shortcut: nothing logged */
		
		if (getUnsentRequests().size() > 0) return true;
		return false;
	}
	
	final public List<PullOperation> getSentAndUnansweredRequests() {
		final List<PullOperation> sentAndUnansweredRequests;
		
		/* 1.) get all requests that were sent to server */
		final List<PullOperation> sentToServer = log.getSentToServer();
		
		/* 2.) get all operations that were responded to */
		final List<PullOperation> received = PullUtils.extractPullOperations(log.getReceivedFromServerOrCache());
		
		sentAndUnansweredRequests = new ArrayList<PullOperation>(sentToServer);
		/* subtract (2) from (1.) */
		sentAndUnansweredRequests.removeAll(received);
		
		return sentAndUnansweredRequests;
	}

	final public boolean hasSentAndUnansweredSynchronizationRequests(){
		if (log.getSentToServer().size() == 0) return false; /* shortcut: nothing logged */

		if (getSentAndUnansweredRequests().size() > 0) return true;
		return false;
	}
	
	/**
	 * This is a live unmodifiable view of the log, so it empties when the log is cleared. Callers
	 * that clear the log must copy it first.
	 */
	final public List<PullResponse<?>> getResponsesToBeProcessed() {
		final List<PullResponse<?>> allReceivedResponses = log.getReceivedFromServerOrCache();
		return allReceivedResponses;
	}
	
	/**
	 * true, if requests have been answered and their response is not yet applied
	 */
	final public boolean hasResponsesToBeProcessed() {
		if (getResponsesToBeProcessed().size() > 0) return true;
		return false;
	}
	
	
	/**
	 * true, if requests to the synchronizer are received but not yet scheduled to be resolved 
	 */
	final public boolean hasUnscheduledSynchronizationRequests() {
		if (getUnscheduledSynchronizationRequests().size()> 0) return true; else return false;
	}

	public PullState(PullLog log) {
		this.log = log;
	}	
}

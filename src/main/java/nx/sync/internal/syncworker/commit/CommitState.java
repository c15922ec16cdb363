package nx.sync.internal.syncworker.commit;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import nx.sync.internal.syncworker.ProcessState;
import nx.sync.internal.syncworker.handler.commit.operations.CommitRequest;
import nx.sync.internal.syncworker.handler.commit.operations.CommitResponse;

public class CommitState implements ProcessState{

	@Override
	public MetaState getMetaState() {
	
		// The commit part is satisfied only when nothing is waiting to be sent, nothing is waiting
		// for a server answer, and nothing is waiting to be processed.
		if(hasRequestsToBeSent() || hasResponsesFromServerPending() || hasResponsesToBeProcessed()){
			return MetaState.ACTION_REQUIRED;
		}
		
		return MetaState.SATISFIED;
		
	}
	
	/**
	 * Returns received responses only up to the first gap in client order, so a later commit is
	 * never applied before an earlier one that has no answer yet.
	 */
	public List<CommitResponse> getResponsesToBeProcessed(){

		final List<CommitResponse> receivedResponses=log.getReceived();

		final List<CommitResponse> responsesToBeProcessed=new LinkedList<CommitResponse>();
		responsesToBeProcessed.addAll(receivedResponses);
		
		return filterResponsesByOrderInWhichSend(responsesToBeProcessed);
	
	}
	
	public final boolean hasResponsesToBeProcessed(){
		if(getResponsesToBeProcessed().size()>0){
			return true;
		}
		return false;
	}
	
	public final boolean hasRequestsToBeSent(){
		if(getUnsentRequests().size()>0){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the requests in the queue that are not in the sent list, keeping the queue's order.
	 * Matching uses equals, while the filters below match by version identity.
	 */
	public final List<CommitRequest> getUnsentRequests(){
		
		final List<CommitRequest> toBeSend=log.getToBeSend();
		final List<CommitRequest> sent=log.getSent();
		
		final List<CommitRequest> unsent=new ArrayList<CommitRequest>(toBeSend.size());
		unsent.addAll(toBeSend);
		unsent.removeAll(sent);
		
		// Checks that the unsent requests form one unbroken run in client order. This is checked
		// only when assertions are enabled.
		assert( filterRequestsByOrderInWhichSent(unsent).equals(unsent));
		
		return unsent;
	}

	/**
	 * Walks the queue in client order; the first request without a response ends the list. For
	 * example, with queue A B C D and responses for A, B and D, the result is A and B; with
	 * responses for B and D only, it is empty.
	 */
	private final List<CommitResponse> filterResponsesByOrderInWhichSend(final List<CommitResponse> responses) {

		final List<CommitRequest> toBeSend = log.getToBeSend();
		final List<CommitResponse> orderedByClientOrder = new ArrayList<>(responses.size());
	
		for (final CommitRequest requestFromClient : toBeSend) {
			boolean hasFound = false;
			for (final CommitResponse response : responses) {
				// Versions are compared by reference, not by equals.
				if (response.getRequest().getCommittedVersion() == requestFromClient.getCommittedVersion()) {
					// we found a response (since the request was in order given by the client)
					orderedByClientOrder.add(response);
					hasFound = true;
					break;
				}
			}
	
			if (!hasFound) {
				// stop at the first gap in the client order
				return orderedByClientOrder;
			}
		}
	
		return orderedByClientOrder;
	}

	/**
	 * Walks the queue in client order. Requests not in the list before the first match are
	 * skipped; after the first match, the first request missing from the list ends it.
	 */
	private final List<CommitRequest> filterRequestsByOrderInWhichSent(final List<CommitRequest> requests) {

		final List<CommitRequest> toBeSend = log.getToBeSend();
		final List<CommitRequest> orderedByClientOrder = new ArrayList<>(requests.size());
	
		boolean firstFound = false;
		
		for (final CommitRequest requestFromClient : toBeSend) {
			boolean hasFound = false;
			for (final CommitRequest request : requests) {
				if (request.getCommittedVersion() == requestFromClient.getCommittedVersion()) {
					// we found a request (in the order given by the client)
					orderedByClientOrder.add(request);
					hasFound = true;
					firstFound = true;
					break;
				}
			}
	
			if (firstFound && !hasFound) {
				// stop at the first gap in the client order
				return orderedByClientOrder;
			}
		}
	
		return orderedByClientOrder;
	}

	/**
	 * Sent requests that no received response refers to. Each received response removes at most
	 * one matching request.
	 */
	public final List<CommitRequest> getUnansweredRequests(){
		final List<CommitRequest> sentRequests=log.getSent();
		final List<CommitResponse> receivedResponses=log.getReceived();
		
		final List<CommitRequest> unansweredRequests=new LinkedList<CommitRequest>();
		unansweredRequests.addAll(sentRequests);
		
		for(final CommitResponse receivedResponse: receivedResponses){
			unansweredRequests.remove(receivedResponse.getRequest()); //note we map request<->resposne here..
		}
		
		return unansweredRequests;
	}
	
	public final boolean hasResponsesFromServerPending(){
		if(getUnansweredRequests().size()>0){
			return true;
		}
		return false;
	}
	
	private final CommitLog log;

	public CommitState(final CommitLog log) {
		super();
		this.log = log;
	}
	
}

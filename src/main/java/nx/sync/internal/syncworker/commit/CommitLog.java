/*
 * Records the lifecycle of commits in four collections: requests queued to be sent, requests sent,
 * responses received, and failures per request. Sending adds to sent without removing from
 * toBeSend, so CommitState derives the unsent requests as the difference. clear drops every entry
 * for a response's committed version once that response is handled.
 */
package nx.sync.internal.syncworker.commit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nx.sync.internal.syncworker.HasStateString;
import nx.sync.internal.syncworker.SyncProcessUtils;
import nx.sync.internal.syncworker.handler.commit.operations.CommitRequest;
import nx.sync.internal.syncworker.handler.commit.operations.CommitResponse;
import nx.versions.nodes.v01.ChainedVersionData;

public class CommitLog implements HasStateString{

	@Override
	public String stateString() {
		return new StringBuilder()
			.append(SyncProcessUtils.stateString(toBeSend, "toBeSend"))
			.append("\n")
			.append(SyncProcessUtils.stateString(sent, "sent"))
			.append("\n")
			.append(SyncProcessUtils.stateString(received, "received"))
			.append("\n")
			.append(SyncProcessUtils.stateString(failedOperations, "failedOperations"))
			.toString();
	}
	
	
	public final void clear(final CommitResponse response){
		
		// CommitUtils matches against a list, so the single version is wrapped; matching is by
		// identity of the version object.
		final List<ChainedVersionData> allVersions=new ArrayList<ChainedVersionData>(1);
		allVersions.add(response.getCommittedVersion());
		
		CommitUtils.clearList(toBeSend, allVersions);
		CommitUtils.clearList(sent, allVersions);
		CommitUtils.clearList(received, allVersions);
		
		CommitUtils.clearMap(failedOperations, allVersions);
	}
	
	public final void logToBeSend(final CommitRequest request){
		assert(!toBeSend.contains(request));
		// This assertion only compares sizes; the first assertion rejects a request that is
		// already queued, as judged by equals.
		assert(sent.size()<=toBeSend.size()): "When there are pending sent requests, no new requests to be sent shall be defined.";
		toBeSend.add(request);
	}
	
	public final void logReceivedFromServer(final CommitResponse response){
		
		assert(!received.contains(response));
		
		received.add(response);
		
	}
	
	public final void logFailure(final CommitRequest request, final Throwable t){
		// Keyed by request, so logging the same request again replaces the earlier throwable.
		failedOperations.put(request, t);
	}
	
	
	/**
	 * Appends in the given order without checking for duplicates.
	 */
	public final void logSent(final List<CommitRequest> requests){
		//we assume these have been sent in order
		sent.addAll(requests);
	}
	
	/**
	 * Unlike logReceivedFromServer, this has no duplicate assertion.
	 */
	public final void logLocalResponse(final CommitResponse response){
		received.add(response);
	}
	
	public List<CommitRequest> getToBeSend() {
		return Collections.<CommitRequest>unmodifiableList(toBeSend);
	}

	public List<CommitRequest> getSent() {
		return Collections.<CommitRequest>unmodifiableList(sent);
	}
	
	public List<CommitResponse> getReceived() {
		return Collections.<CommitResponse>unmodifiableList(received);
	}

	/**
	 * Returns the live map, not a read-only view, so callers can change the log through it.
	 */
	public Map<CommitRequest, Throwable> getFailedOperations() {
		return failedOperations;
	}

	//Request
	private final List<CommitRequest> toBeSend=new LinkedList<CommitRequest>();
	private final List<CommitRequest> sent=new LinkedList<CommitRequest>();
	
	//Response
	private final List<CommitResponse> received=new LinkedList<CommitResponse>();
	private final Map<CommitRequest, Throwable> failedOperations=new HashMap<CommitRequest, Throwable>();
	
}

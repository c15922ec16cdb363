/*
 * Static helpers for the commit workflow: fetching a request's commit callback, queuing temporary
 * or permanent reverts and reapplications in the revert process log, listing version numbers, and
 * removing log entries tied to given versions. The revert helpers only enqueue requests; the
 * revert process does the work when it handles its log. The removal helpers compare versions by
 * object identity, not by equals.
 */
package nx.sync.internal.syncworker.commit;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import nx.sync.grammars.CommittedCallback;
import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.handler.commit.operations.CommitOperation;
import nx.sync.internal.syncworker.handler.commit.operations.CommitRequest;
import nx.sync.internal.syncworker.handler.commit.operations.CommitResponse;
import nx.sync.internal.syncworker.revert.operations.ApplicationRequest;
import nx.sync.internal.syncworker.revert.operations.RevertPermanentlyRequest;
import nx.sync.internal.syncworker.revert.operations.RevertTemporarilyRequest;
import nx.versions.nodes.ChainedVersion;
import nx.versions.nodes.v01.ChainedVersionData;

public class CommitUtils{
	
	/**
	 * Returns the callback stored on the response's request; nothing is invoked here.
	 */
	public static final CommittedCallback triggerCallback(final CommitResponse successFullyCommittedResponse) {
		return successFullyCommittedResponse.getRequest().getCommitedCallback();
	}
	
	public static final RevertTemporarilyRequest revertTemporarily(final CommitRequest request, final SynchronizationProcess process) {
	
		//the version that is being reverted and the callback for it
		final RevertTemporarilyRequest revertRequest=new RevertTemporarilyRequest(
				request.getCommittedVersion(),
				request.getCommitedCallback());
		
		// The returned request is what reapply later takes as its initialRequest.
		process.getRevertProcess().getLog().logToRevert(revertRequest);
		
		return revertRequest;
	}
	
	public static final void revertPermanently(final CommitRequest request, final SynchronizationProcess process, final RevertPermanentlyRequest.WhenPermanentlyReverted callback) {
		
		//revert version data:
		final RevertPermanentlyRequest revertRequest=new RevertPermanentlyRequest(request.getCommittedVersion(),callback);
		process.getRevertProcess().getLog().logToRevertPermanently(revertRequest);
		
	}
	
	public static final void reapply(final ChainedVersionData committedVersion, final RevertTemporarilyRequest initialRequest, final SynchronizationProcess process) {
		
		// Pairs the earlier temporary revert with the version to apply again.
		process.getRevertProcess().getLog().logToApply(new ApplicationRequest(initialRequest, committedVersion));
	}
	
	
	/**
	 * Keeps the input order: versions numbered 3 and 5 give [3, 5].
	 */
	public static final List<Integer> extractVersionNumbersFromVersions(final List<ChainedVersionData> versions){
		final List<Integer> versionNumbers = new ArrayList<>(versions.size());
		
		for (final ChainedVersion chainedVersion : versions) {
			versionNumbers.add(chainedVersion.getVersionNumber());
		}
		return versionNumbers;
	}

	/**
	 * extracts version numbers from a list of commit operations..
	 */
	public static final List<Integer> extractVersionNumbers(final List<? extends CommitOperation> operations) {
		final List<Integer> versionNumbers = new ArrayList<>(operations.size());

		for (final CommitOperation operation : operations) {
			versionNumbers.add(operation.getCommittedVersion().getVersionNumber());
		}
		return versionNumbers;
	}
	

	/**
	 * Removes every list entry whose committed version is one of the given objects. For entries
	 * with versions vA, vB, vA and versions [vA], only the vB entry remains. The iterator's remove
	 * avoids a ConcurrentModificationException, and the break stops comparing once the entry is
	 * gone.
	 */
	public static final <GCommitOperation extends CommitOperation> void clearList(final List<GCommitOperation> list, final List<ChainedVersionData> versions) {
		final ListIterator<GCommitOperation> it = list.listIterator();
	
		while (it.hasNext()) {
			final GCommitOperation operationInList = it.next();
	
			for (final ChainedVersion version : versions) {
				if (operationInList.getCommittedVersion() == version) {
					//has been confirmed, we now can remove this for logging
					it.remove();
					break;
				}
			}
		}
	}

	public static final <GCommitOperation extends CommitOperation> void clearMap(final Map<GCommitOperation, ?> map, final List<ChainedVersionData> allVersions) {

		// Keys are collected first and removed afterwards, because removing from the map while
		// iterating its entry set could throw a ConcurrentModificationException.
		final List<GCommitOperation> toRemove = new LinkedList<GCommitOperation>();
	
		for (final Map.Entry<GCommitOperation, ?> entry : map.entrySet()) {
			for (final ChainedVersion version : allVersions) {
				if (entry.getKey().getCommittedVersion() == version) {
					toRemove.add(entry.getKey());
				}
			}
		}
	
		for (final GCommitOperation operation : toRemove) {
			assert(map.containsKey(operation));
			map.remove(operation);
		}
	}
	
	
	
	
}

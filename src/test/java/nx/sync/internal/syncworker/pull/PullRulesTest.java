/*
 * Tests the pull bookkeeping and the grouping of pull operations by node. PullLog records each
 * stage an operation reaches, and PullState reports what is pending at a stage by subtracting the
 * operations that have already reached later stages. The second test groups operations with
 * PullUtils and answers each group with a NoChangesResponse, applied to the pull process of a real
 * SynchronizationProcess.
 */
package nx.sync.internal.syncworker.pull;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import nx.core.Nx;
import nx.sync.SyncTestSupport;
import nx.sync.SyncTestSupport.Synced;
import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.pull.operations.CompressedPullOperation;
import nx.sync.internal.syncworker.pull.operations.NoChangesResponse;
import nx.sync.internal.syncworker.pull.operations.PullOperation;
import nx.sync.internal.syncworker.pull.operations.PullResponse;
import nx.sync.internal.syncworker.pull.operations.RequestNewVersionsOperation;
import nx.sync.internal.syncworker.pull.operations.SynchronizeNodeRequest;
import nx.versions.InMemoryVersionedNetwork;

/**
 * The rules of the pull bookkeeping: pending stages by subtraction, clearing by response, and
 * grouping of requests for the same node with one callback each.
 */
public class PullRulesTest {

	private static PullOperation operation(final String uri, final Synced callback) {
		// Wraps a node reference and its callback into an operation that asks for new versions.
		return new RequestNewVersionsOperation(new SynchronizeNodeRequest(Nx.reference(uri), callback));
	}

	@SuppressWarnings("unchecked")
	private static NoChangesResponse answer(final CompressedPullOperation<?> group) {
		return new NoChangesResponse((CompressedPullOperation<RequestNewVersionsOperation>) group);
	}

	@Test
	public void pendingStagesAreSubtractedAndClearingAResponseEndsItsWholeChain() {
		final PullLog log = new PullLog();
		final PullState state = new PullState(log);
		final PullOperation a = operation("http://test/a", new Synced());
		final PullOperation b = operation("http://test/b", new Synced());
		log.logNewSynchronizationRequest(a.getRequest());
		log.logNewSynchronizationRequest(b.getRequest());
		log.logResolveScheduled(a);
		// a is scheduled, so only b is left unscheduled.
		assertEquals(asList(b.getRequest()), state.getUnscheduledSynchronizationRequests());
		log.logResolveScheduled(b);
		log.logSendToServerRequested(a);
		log.logRequestedFromCache(b);
		// a cache miss while the node is resolving elsewhere: the request is scheduled anew
		log.resetRequestSentToCache(b);
		log.logNewSynchronizationRequest(b.getRequest());
		// After the reset and a new request, b counts as unscheduled again.
		assertEquals(asList(b.getRequest()), state.getUnscheduledSynchronizationRequests());
		log.logResolveScheduled(b);
		log.logRequestedFromCache(b);
		assertTrue(state.hasRequestsFromCachePending());
		log.logSendToServerRequested(b);
		log.logSentToServer(b);
		// Once b is sent to the server, it no longer counts as pending from the cache.
		assertFalse(state.hasRequestsFromCachePending());
		// a was requested for sending but not yet sent.
		assertEquals(asList(a), state.getUnsentRequests());
		log.logSentToServer(a);
		// The order b, a follows the order in which they were sent.
		assertEquals(asList(b, a), state.getSentAndUnansweredRequests());

		final List<PullResponse<?>> answered = new ArrayList<PullResponse<?>>();
		answered.add(answer(a.asCompressedOperation()));
		log.logReceivedFromServerOrCache(answered.get(0));
		// Answering a removes it from the unanswered and scheduled views.
		assertEquals(asList(b), state.getSentAndUnansweredRequests());
		assertEquals(asList(b), state.getResolveScheduled());
		// Clearing the response removes a from every stage of the log, and b is left in each.
		log.clear(answered);

		assertFalse(state.hasResponsesToBeProcessed());
		assertEquals(asList(b.getRequest()), log.getUnprocessedRequests());
		assertEquals(asList(b), log.getResolveScheduled());
		assertEquals(asList(b), log.getSendToServerRequested());
		assertEquals(asList(b), log.getSentToServer());
	}

	@Test
	public void requestsForOneNodeShareOneOperationAndEachCallbackHearsOnce() {
		final Synced a1 = new Synced();
		final Synced a2 = new Synced();
		final Synced b1 = new Synced();
		final List<CompressedPullOperation<?>> groups = PullUtils.compressOperations(asList(
				operation("http://test/a", a1), operation("http://test/b", b1), operation("http://test/a", a2)));
		// Both requests for a share one group, and groups keep the order of first appearance, so b
		// comes second.
		assertEquals(2, groups.size());
		assertEquals(Nx.reference("http://test/b"), groups.get(1).getNode());

		final PullProcess process = new SynchronizationProcess(new InMemoryVersionedNetwork(),
				new SyncTestSupport().server, null).getPullProcess();
		answer(groups.get(0)).apply(process);
		answer(groups.get(1)).apply(process);
		// One response per group reaches every callback in that group exactly once.
		assertEquals(asList("UNCHANGED http://test/a"), a1.events);
		assertEquals(asList("UNCHANGED http://test/a"), a2.events);
		assertEquals(asList("UNCHANGED http://test/b"), b1.events);
	}
}

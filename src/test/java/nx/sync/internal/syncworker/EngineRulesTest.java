/*
 * Drives the synchronization engine's bookkeeping objects directly, without a network, and then
 * checks two end-to-end cases through SyncTestSupport. Each log records events as they happen, and
 * the matching state object derives views from that log, so tests write through the log and read
 * through the state. The last two tests run a client over a HoldingConnection and control when the
 * server's answers arrive by calling release().
 */
package nx.sync.internal.syncworker;

import static java.util.Arrays.asList;
import static nx.sync.SyncTestSupport.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import nx.core.ForNetwork;
import nx.core.Nx;
import nx.core.nodes.v01.Reference;
import nx.sync.SyncTestSupport;
import nx.sync.SyncTestSupport.Committed;
import nx.sync.SyncTestSupport.HoldingConnection;
import nx.sync.SyncTestSupport.Synced;
import nx.sync.connections.CommitCallback;
import nx.sync.internal.InternalSynchronizedNetwork;
import nx.sync.internal.syncworker.ProcessState.MetaState;
import nx.sync.internal.syncworker.cache.BatchSend;
import nx.sync.internal.syncworker.cache.BatchSend.BatchSendRequest;
import nx.sync.internal.syncworker.cache.SyncCache;
import nx.sync.internal.syncworker.commit.CommitLog;
import nx.sync.internal.syncworker.commit.CommitState;
import nx.sync.internal.syncworker.handler.commit.operations.CommitRequest;
import nx.sync.internal.syncworker.handler.commit.operations.CommitResponse;
import nx.sync.internal.syncworker.handler.commit.operations.FailureResponse;
import nx.sync.internal.syncworker.revert.RevertLog;
import nx.sync.internal.syncworker.revert.RevertState;
import nx.sync.internal.syncworker.revert.operations.ApplicationRequest;
import nx.sync.internal.syncworker.revert.operations.RevertPermanentlyRequest;
import nx.sync.internal.syncworker.revert.operations.RevertTemporarilyRequest;
import nx.sync.server.ServerStandIn;
import nx.versions.InMemoryVersionedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

/**
 * The rules the synchronization engine rests on: commit order, revert order, batch sends, the sync
 * cache, the commit base and the wait before anything else while a commit is unanswered.
 */
public class EngineRulesTest {

	/**
	 * Builds version 1 of a node, with the URI of the node plus "#v1"; the other two arguments are
	 * passed as null.
	 */
	private static ChainedVersionData version(final String uri) {
		return new ChainedVersionData(uri + "#v1", Nx.reference(uri), 1, null, null);
	}

	/**
	 * Maps responses back to their requests, so ordered lists can be compared with the queued
	 * requests.
	 */
	private static List<CommitRequest> requestsOf(final List<CommitResponse> responses) {
		final List<CommitRequest> requests = new ArrayList<CommitRequest>();
		for (final CommitResponse response : responses) {
			requests.add(response.getRequest());
		}
		return requests;
	}

	@Test
	public void commitResponsesAreProcessedInClientOrderUpToTheFirstGap() {
		final CommitLog log = new CommitLog();
		final CommitState state = new CommitState(log);
		final List<CommitRequest> q = new ArrayList<CommitRequest>();
		for (final String n : asList("a", "b", "c", "d")) {
			q.add(new CommitRequest(version("http://test/" + n), null));
			log.logToBeSend(q.get(q.size() - 1));
		}
		// Requests a, b and c are sent, so d is the only one left unsent.
		log.logSent(q.subList(0, 3));
		assertEquals(q.subList(3, 4), state.getUnsentRequests());
		log.logSent(q.subList(3, 4));
		log.logReceivedFromServer(new FailureResponse(q.get(3), null));
		log.logReceivedFromServer(new FailureResponse(q.get(1), null));

		// Answers for d and b have arrived, so a and c are still unanswered, in client order.
		assertEquals(asList(q.get(0), q.get(2)), state.getUnansweredRequests());
		// a is unanswered, so the gap is at the front and nothing can be processed yet, even
		// though b and d are answered.
		assertEquals(q.subList(0, 0), requestsOf(state.getResponsesToBeProcessed()));
		log.logReceivedFromServer(new FailureResponse(q.get(0), null));
		// Once a is answered, processing reaches a and b and stops at the gap left by c.
		assertEquals(q.subList(0, 2), requestsOf(state.getResponsesToBeProcessed()));
		log.logReceivedFromServer(new FailureResponse(q.get(2), null));
		// With c answered there is no gap, so all four come out in client order, d included.
		assertEquals(q, requestsOf(state.getResponsesToBeProcessed()));

		for (final CommitResponse response : state.getResponsesToBeProcessed()) {
			// Clearing every processed response leaves nothing pending, so the state reports
			// SATISFIED.
			log.clear(response);
		}
		assertEquals(MetaState.SATISFIED, state.getMetaState());
	}

	@Test
	public void temporaryRevertsRunNewestFirstAndReapplyWaitsForAllThenRunsOldestFirst() {
		final RevertLog log = new RevertLog();
		final RevertState state = new RevertState(log);
		final List<RevertTemporarilyRequest> r = new ArrayList<RevertTemporarilyRequest>();
		for (final String n : asList("a", "b", "c")) {
			r.add(new RevertTemporarilyRequest(version("http://test/" + n), null));
			log.logToRevert(r.get(r.size() - 1));
		}
		final List<RevertTemporarilyRequest> newestFirst = state.getToBeRevertedTemporarily();
		// Logged in the order a, b, c, they come back as c, b, a.
		assertEquals(asList(r.get(2), r.get(1), r.get(0)), newestFirst);
		for (final RevertTemporarilyRequest request : newestFirst) {
			log.logReverted(request);
		}
		assertFalse(state.hasRequestsToBeRevertedTemporarily());

		final List<ApplicationRequest> a = new ArrayList<ApplicationRequest>();
		for (final int i : new int[] { 2, 0, 1 }) {
			// Checked before each of the three logs, so nothing is offered for application while
			// any application is still missing.
			assertTrue(state.getRequestsToBeApplied().isEmpty());
			a.add(new ApplicationRequest(r.get(i), r.get(i).getVersionToRevert()));
			log.logToApply(a.get(a.size() - 1));
		}
		// Logged in the order c, a, b, they come out by original order: a.get(1) holds a, a.get(2)
		// holds b and a.get(0) holds c.
		assertEquals(asList(a.get(1), a.get(2), a.get(0)), state.getRequestsToBeApplied());
	}

	@Test
	public void permanentRevertReplacesTemporaryRevertOfTheSameVersion() {
		final RevertLog log = new RevertLog();
		final RevertState state = new RevertState(log);
		final ChainedVersionData a = version("http://test/a");
		final ChainedVersionData b = version("http://test/b");
		final RevertTemporarilyRequest temporaryA = new RevertTemporarilyRequest(a, null);
		log.logToRevert(temporaryA);
		log.logReverted(temporaryA);
		log.logToRevert(new RevertTemporarilyRequest(b, null));
		final RevertPermanentlyRequest permanentA = new RevertPermanentlyRequest(a, null);
		final RevertPermanentlyRequest permanentB = new RevertPermanentlyRequest(b, null);
		log.logToRevertPermanently(permanentA);

		// Logging the permanent revert of a removes a from the reverted list, and b's temporary
		// request is still pending; the fresh request on the left must compare equal by content.
		assertEquals(asList(new RevertTemporarilyRequest(b, null)), log.getToRevert());
		assertTrue(log.getReverted().isEmpty());
		log.logToRevertPermanently(permanentB);
		// The permanent revert of b removes b's pending temporary revert too.
		assertFalse(state.hasRequestsToBeRevertedTemporarily());
		// Permanent reverts come out newest first: b, then a.
		assertEquals(asList(permanentB, permanentA), state.getToBeRevertedPermanently());
	}

	@Test
	public void batchSendCompletesStartedSendsOldestFirstAndBlocksOnlyWhileCached() {
		final BatchSend batch = new BatchSend();
		final List<String> done = new ArrayList<String>();
		for (final String n : asList("1", "2", "3")) {
			batch.requestSend(new BatchSendRequest(() -> done.add(n)));
		}
		// Two sends start, and each completion runs the oldest requested callback: "1", then "2";
		// "3" stays requested.
		batch.notifySendStarted();
		batch.notifySendStarted();
		batch.notifySendComplete();
		assertEquals(asList("1"), done);
		batch.notifyNothingToBeSent();
		batch.notifySendComplete();
		assertEquals(asList("1", "2"), done);
		assertTrue(batch.hasSendsRequested());

		// Sends are blocked only while the batch is cached.
		assertFalse(batch.blockSends());
		batch.setCached(true);
		assertTrue(batch.blockSends());
	}

	@Test
	public void syncCacheTellsReceivedFromResolvedKeepsVersionsAndCountsCommitsInFlight() {
		final InMemoryVersionedNetwork network = new InMemoryVersionedNetwork();
		final SyncCache cache = new SyncCache(network);
		final Reference<Object> a = Nx.reference("http://test/a");
		cache.setNodeUnresolvedFromServer(a);
		// A node marked unresolved from the server counts as received but not as resolved.
		assertTrue(cache.hasBeenReceived(a));
		assertFalse(cache.hasBeenResolved(a));
		cache.setLatestVersionSynchronizedFromServer(a, version("http://test/a"));
		// A new cache over the same network also sees a as resolved, so the version is kept in the
		// network rather than in the cache object.
		assertTrue(new SyncCache(network).hasBeenResolved(a));
		assertFalse(cache.hasBeenReceived(Nx.reference("http://test/b")));

		cache.getCommitTracker().incrementCommitCount(a.getURI());
		cache.getCommitTracker().incrementCommitCount(a.getURI());
		cache.getCommitTracker().decrementCommitCount(a.getURI());
		// Two increments and one decrement leave a count of 1, so a still counts as synchronizing.
		assertTrue(cache.isSynchronizing(a));
		cache.getCommitTracker().decrementCommitCount(a.getURI());
		assertFalse(cache.getCommitTracker().isCommitPending());
		// At zero, no commit is pending and a no longer counts as synchronizing.
		assertFalse(cache.isSynchronizing(a));
		cache.addToResolving(a);
		// Being resolved also counts as synchronizing, without any commit in flight.
		assertTrue(cache.isSynchronizing(a));
	}

	@Test
	public void commitBaseIsLastSyncedServerVersionPlusCommitsInFlight() {
		final SyncTestSupport s = new SyncTestSupport();
		final List<String> bases = new ArrayList<String>();
		final HoldingConnection connection = new HoldingConnection(new ServerStandIn(s.master) {
			@Override
			public void commit(final ChainedVersionData version, final RelativeVersionData base,
					final CommitCallback callback) {
				// Records each base as text, in the order the server receives the commits.
				bases.add(base.toString());
				super.commit(version, base, callback);
			}
		});
		final InternalSynchronizedNetwork client = s.client(connection);
		final Committed committed = new Committed();
		// In cached mode held() stays 0 until sendToServer, so statements do not reach the
		// connection until they are sent explicitly.
		client.getSyncManager().setCached(true);
		// Two batches: values 1 and 2, then 3 and 4; the connection holds each batch until released.
		client.processStatement(ForNetwork.put().node(node("http://test/a", "1")), committed);
		for (final String value : asList("2", "3", "4")) {
			client.processStatement(
					ForNetwork.replace().theNode(Nx.reference("http://test/a")).withNode(node("http://test/a", value)), committed);
			// Skipping the send after "3" leaves values 3 and 4 to go out together with the send
			// after "4".
			if (!value.equals("3")) {
				assertEquals(0, connection.held());
				// Sends with a callback that does nothing.
				client.getSyncManager().sendToServer(() -> {});
				connection.release();
			}
		}

		// The first batch has no server version yet, so its bases are undefined+0 and undefined+1;
		// after it is answered the server is at v2, so the second batch gets v2+0 and v2+1.
		assertEquals(asList("http://test/a#undefined+0", "http://test/a#undefined+1", "http://test/a#v2+0",
				"http://test/a#v2+1"), bases);
		assertEquals(4, committed.events.size());
		assertEquals("committed http://test/a#v4", committed.events.get(3));
	}

	@Test
	public void pullWaitsWhileACommitIsUnanswered() {
		final SyncTestSupport s = new SyncTestSupport();
		s.master.processStatement(ForNetwork.put().node(node("http://test/b", "b")));
		final HoldingConnection connection = new HoldingConnection(s.server);
		final InternalSynchronizedNetwork client = s.client(connection);
		final Committed committed = new Committed();
		final Synced synced = new Synced();
		client.processStatement(ForNetwork.put().node(node("http://test/a", "a")), committed);
		client.synchronize(Nx.reference("http://test/b"), synced);

		// Only one message is held, the commit of a, so the pull for b has not been sent while
		// that commit is unanswered.
		assertEquals(1, connection.held());
		assertTrue(synced.events.isEmpty());
		// Releasing the commit lets the pull go ahead, and both callbacks then complete.
		connection.release();
		assertEquals(asList("committed http://test/a#v1"), committed.events);
		assertEquals(asList("CHANGED http://test/b"), synced.events);
		assertEquals("b", SyncTestSupport.valueOf(client, "http://test/b"));
	}
}

/*
 * Tests pushing local changes: each change stands in the client network at once and reaches the
 * master through the connection. Each server answer (committed, impossible, outdated base, invalid
 * predecessor, refused or failed) is traced to the network state and the callback events.
 * HoldingConnection delays commits until release, and Answering replaces the server's commit
 * answer. Caching is checked both as hold-and-send batches and together with outdated nodes.
 */
package nx.sync;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import nx.core.ForNetwork;
import nx.core.Nx;
import nx.persistence.ModifyingStatement;
import nx.sync.connections.CommitCallback;
import nx.sync.internal.InternalSynchronizedNetwork;
import nx.sync.internal.syncworker.revert.operations.RevertPermanentlyRequest;
import nx.sync.internal.syncworker.revert.operations.RevertTemporarilyRequest;
import nx.versions.InMemoryVersionedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

public class PushTest extends SyncTestSupport {

	private static final String P = "http://test/p";
	private static final String Q = "http://test/q";

	/**
	 * In every test this follows a put or a synchronize of the same URI.
	 */
	private static ModifyingStatement replace(final String uri, final Object value) {
		return ForNetwork.replace().theNode(Nx.reference(uri)).withNode(node(uri, value));
	}

	@Test
	public void aChangeStandsLocallyAtOnceAndIsCommittedOnTheLastSyncedVersion() {
		final List<String> bases = new ArrayList<String>();
		// Records the base each commit is sent with before letting the held connection take it.
		final HoldingConnection connection = new HoldingConnection(server) {

			@Override
			public void commit(final ChainedVersionData version, final RelativeVersionData base, final CommitCallback callback) {
				bases.add(base.toString());
				super.commit(version, base, callback);
			}
		};
		final InternalSynchronizedNetwork a = client(connection);
		final Committed committed = new Committed();
		a.processStatement(ForNetwork.put().node(node(P, "a")), committed);
		// Before release the change stands only locally, and no callback event has come.
		assertEquals("a", valueOf(a, P));
		assertNull(valueOf(master, P));
		assertEquals(Collections.emptyList(), committed.events);

		connection.release();
		assertEquals("a", valueOf(master, P));
		a.processStatement(replace(P, "b"), committed);
		connection.release();
		assertEquals(asList("committed " + P + "#v1", "committed " + P + "#v2"), committed.events);
		// The first commit builds on an undefined base, the second on v1, the server version
		// recorded when the first commit succeeded.
		assertEquals(asList(P + "#undefined+0", P + "#v1+0"), bases);
		assertEquals("b", valueOf(master, P));
	}

	@Test
	public void aChangeWithoutCallbackIsPushedTheSameWay() {
		final InternalSynchronizedNetwork a = client();
		// Without a callback processStatement still pushes; the master reaches version 2 after the
		// put and the replace.
		a.processStatement(ForNetwork.put().node(node(P, "a")));
		a.processStatement(replace(P, "b"));
		assertEquals("b", valueOf(a, P));
		assertEquals("b", valueOf(master, P));
		assertEquals(2, master.getLatestVersionForNode(Nx.reference(P)).getVersionNumber());
	}

	@Test
	public void aCommittedVersionIsStoredInTheSharedCache() {
		final InternalSynchronizedNetwork a = client();
		final MapCache cache = new MapCache();
		a.getSyncManager().setSharedCache(cache);
		a.processStatement(ForNetwork.put().node(node(P, "a")), new Committed());
		// The shared cache entry for P holds the server version URI, not the local one.
		assertEquals(P + "#v1", cache.entries.get(P).getValue().getVersion().getURI());
	}

	@Test
	public void aChangeImpossibleOnTheServerIsTakenOutOfTheClientNetwork() {
		// Another client defines P first, so b's put cannot be applied on the server.
		client().processStatement(ForNetwork.put().node(node(P, "a")));
		final InternalSynchronizedNetwork b = client();
		final Committed committed = new Committed();
		b.processStatement(ForNetwork.put().node(node(P, "b")), committed);
		// ImpossibleResponse reverts b's put permanently: the node and its versions are gone from
		// b, and the master keeps a's value.
		assertEquals(asList("impossible"), committed.events);
		assertFalse(Nx.test().ifNodeId(P).isDefined().in(b));
		assertFalse(b.hasVersions(Nx.reference(P)));
		assertEquals("a", valueOf(master, P));
	}

	@Test
	public void aChangeOnAnOutdatedNodeIsRevertedPulledReappliedAndCommitted() {
		final InternalSynchronizedNetwork a = client();
		final InternalSynchronizedNetwork b = client();
		a.processStatement(ForNetwork.put().node(node(P, "a")));
		// b syncs P at v1, then a moves the server to v2, so b's next change builds on an outdated
		// base.
		b.synchronize(Nx.reference(P), new Synced());
		a.processStatement(replace(P, "a2"));

		final Committed committed = new Committed();
		b.processStatement(replace(P, "b"), committed);
		// b's change was reverted, v2 pulled, and the change reapplied and committed as v3 on top
		// of it; only the final commit reaches the callback.
		assertEquals(asList("committed " + P + "#v3"), committed.events);
		a.synchronize(Nx.reference(P), new Synced());
		assertEquals("b", valueOf(master, P));
		assertEquals("b", valueOf(a, P));
		assertEquals("b", valueOf(b, P));
		assertEquals(3, b.getLatestVersionForNode(Nx.reference(P)).getVersionNumber());
	}

	@Test
	public void cachedChangesAreSentOnRequest() {
		final InternalSynchronizedNetwork a = client();
		final Committed committed = new Committed();
		// With caching on, changes stand locally and wait until sendToServer.
		a.getSyncManager().setCached(true);
		a.processStatement(ForNetwork.put().node(node(P, "p")), committed);
		a.processStatement(ForNetwork.put().node(node(Q, "q")), committed);
		assertEquals("q", valueOf(a, Q));
		assertNull(valueOf(master, P));
		assertNull(valueOf(master, Q));

		final List<String> sent = new ArrayList<String>();
		// The callback runs after both commits have been answered, so it counts two events.
		a.getSyncManager().sendToServer(() -> sent.add("sent " + committed.events.size()));
		assertEquals(asList("sent 2"), sent);
		assertEquals("p", valueOf(master, P));
		assertEquals("q", valueOf(master, Q));

		a.processStatement(replace(P, "p2"), committed);
		a.processStatement(replace(P, "p3"), committed);
		a.getSyncManager().sendToServer(() -> sent.add("sent " + committed.events.size()));
		// The second batch adds two more events; the master holds the last of the two
		// replacements.
		assertEquals(asList("sent 2", "sent 4"), sent);
		assertEquals("p3", valueOf(master, P));

		// Turning caching off makes the next change go to the server without sendToServer.
		a.getSyncManager().setCached(false);
		a.processStatement(replace(P, "p4"));
		assertEquals("p4", valueOf(master, P));
	}

	@Test
	public void cachedChangesOnOutdatedNodesAreCommittedBeforeTheSendCompletes() {
		final InternalSynchronizedNetwork a = client();
		final InternalSynchronizedNetwork b = client();
		a.processStatement(ForNetwork.put().node(node(P, "p")));
		a.processStatement(ForNetwork.put().node(node(Q, "q")));
		b.synchronize(Nx.reference(P), new Synced());
		b.synchronize(Nx.reference(Q), new Synced());
		b.processStatement(replace(P, "p (b)"));
		b.processStatement(replace(Q, "q (b)"));

		// b has already moved P and Q to v2, so both cached changes of a build on outdated bases.
		a.getSyncManager().setCached(true);
		a.processStatement(replace(P, "p (a)"));
		a.processStatement(replace(Q, "q (a)"));
		final List<String> sent = new ArrayList<String>();
		// The send completes only after both revert, pull, reapply and commit rounds, so the
		// master already holds a's values, and Q ends at version 3.
		a.getSyncManager().sendToServer(() -> sent.add(valueOf(master, P) + ", " + valueOf(master, Q)));
		assertEquals(asList("p (a), q (a)"), sent);
		assertEquals(3, master.getLatestVersionForNode(Nx.reference(Q)).getVersionNumber());
	}

	@Test
	public void failuresAndRefusalsOfTheServerReachTheCallback() {
		final RuntimeException failure = new RuntimeException("down");
		final Committed failed = new Committed();
		// The same throwable object reaches the callback unchanged.
		client(new Answering((v, base, c) -> c.onFailure(failure))).processStatement(ForNetwork.put().node(node(P, "a")), failed);
		assertEquals(asList("failure"), failed.events);
		assertSame(failure, failed.failure);

		final Committed refused = new Committed();
		client(new Answering((v, base, c) -> c.onUnauthorized(InvalidAuthorizationCause.NOT_AUTHORIZED, "no")))
				.processStatement(ForNetwork.put().node(node(P, "a")), refused);
		assertEquals(asList("unauthorized NOT_AUTHORIZED"), refused.events);
		// A refused commit leaves the master without P.
		assertNull(valueOf(master, P));
	}

	@Test
	public void withoutCallbackFailuresRefusalsAndImpossibleChangesAreRethrown() {
		final RuntimeException failure = new RuntimeException("down");
		// Without a callback the failure comes back out of processStatement wrapped, with the
		// original as its cause.
		try {
			client(new Answering((v, base, c) -> c.onFailure(failure))).processStatement(ForNetwork.put().node(node(P, "a")));
			fail();
		} catch (final RuntimeException e) {
			assertSame(failure, e.getCause());
		}
		try {
			client(new Answering((v, base, c) -> c.onUnauthorized(InvalidAuthorizationCause.NOT_AUTHENTICATED, "who")))
					.processStatement(ForNetwork.put().node(node(P, "a")));
			fail();
		} catch (final RuntimeException e) {
			assertTrue(e.getMessage().contains("who"));
		}
		client().processStatement(ForNetwork.put().node(node(P, "a")));
		// P is already defined by the previous client, so this put is impossible on the server and
		// is rethrown.
		try {
			client().processStatement(ForNetwork.put().node(node(P, "b")));
			fail();
		} catch (final RuntimeException e) {
			assertTrue(e.getCause().getMessage().contains("already defined"));
		}
	}

	@Test
	public void anInvalidPredecessorIsHandledByPullingFirstAndCommittingAgain() {
		final List<String> bases = new ArrayList<String>();
		// The first commit is answered with an invalid predecessor; the second goes on to the
		// server.
		final InternalSynchronizedNetwork a = client(new Answering((version, base, callback) -> {
			bases.add(base.toString());
			if (bases.size() == 1) {
				callback.onPredecessorInvalid();
			} else {
				server.commit(version, base, callback);
			}
		}));
		final Committed committed = new Committed();
		a.processStatement(ForNetwork.put().node(node(P, "a")), committed);
		assertEquals(asList("committed " + P + "#v1"), committed.events);
		// The pull finds P undefined on the server, so the reapplied change is sent on the same
		// undefined base, and the callback hears only the final commit.
		assertEquals(asList(P + "#undefined+0", P + "#undefined+0"), bases);
		assertEquals("a", valueOf(master, P));
		assertEquals("a", valueOf(a, P));
	}

	@Test
	public void revertRequestsForTheSameVersionAreEqual() {
		// Two versions from separate networks, so they are distinct objects.
		final ChainedVersionData version = (ChainedVersionData) new InMemoryVersionedNetwork()
				.processStatement(ForNetwork.put().node(node(P, "a")));
		final ChainedVersionData other = (ChainedVersionData) new InMemoryVersionedNetwork()
				.processStatement(ForNetwork.put().node(node(Q, "a")));
		final RevertTemporarilyRequest temporarily = new RevertTemporarilyRequest(version, new Committed());
		final RevertPermanentlyRequest permanently = new RevertPermanentlyRequest(version, null);
		// Equality and hash come from the version's identity, whatever the request's kind or
		// callback.
		assertEquals(temporarily, permanently);
		assertEquals(permanently, temporarily);
		assertEquals(temporarily.hashCode(), permanently.hashCode());
		assertNotEquals(temporarily, new RevertPermanentlyRequest(other, null));
	}

	/**
	 * Matches the connection's commit signature so that a lambda can answer for the server.
	 */
	private interface Answer {
		void commit(ChainedVersionData version, RelativeVersionData base, CommitCallback callback);
	}

	/**
	 * Passes every call on to the server, but answers commits itself.
	 */
	private class Answering extends Passing {
		private final Answer answer;

		Answering(final Answer answer) {
			super(server);
			this.answer = answer;
		}

		/**
		 * The lambda picks which CommitCallback method the client hears.
		 */
		@Override
		public void commit(final ChainedVersionData version, final RelativeVersionData lastReceivedVersion,
				final CommitCallback callback) {
			answer.commit(version, lastReceivedVersion, callback);
		}
	}
}

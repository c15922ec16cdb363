/*
 * Tests the network decorators that wrap a synchronized client network: assure-loaded, auto-load,
 * lazy sync, soft auto-sync and multi-sync. Each test seeds the server's side through the master
 * network of the shared SyncTestSupport, builds a client over a connection and wraps it. It then
 * asserts on values read through the wrapper, on callback events recorded in call order, and on
 * counts of added steps or held messages. HoldingConnection and its subclass Failing let a test
 * keep traffic back and let it go with release(), which fixes when answers arrive.
 */
package nx.sync.internal.networks;

import static nx.sync.SyncTestSupport.node;
import static nx.sync.SyncTestSupport.valueOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import delight.concurrency.schedule.Step;
import delight.concurrency.schedule.ThreadSpace;
import nx.core.Addressable;
import nx.core.ForNetwork;
import nx.core.Nx;
import nx.core.nodes.v01.Reference;
import nx.sync.LazySyncNetwork;
import nx.sync.SyncTestSupport;
import nx.sync.SyncTestSupport.Committed;
import nx.sync.SyncTestSupport.HoldingConnection;
import nx.sync.SyncTestSupport.Synced;
import nx.sync.connections.PullVersionsCallback;
import nx.sync.connections.VersionedResolveCallback;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.internal.InternalSynchronizedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;

public class DecoratorNetworksTest {

	private static final String P = "http://test/p";
	private static final String Q = "http://test/q";

	/**
	 * JUnit 4 makes a new test object for each test method, so every test starts from a fresh
	 * master and server.
	 */
	private final SyncTestSupport s = new SyncTestSupport();

	/** Holds commits back like its parent, but answers every resolve and pull with a failure. */
	private static class Failing extends HoldingConnection {
		Failing(final SyncTestSupport s) {
			super(s.server);
		}

		@Override
		public <G extends Addressable> void resolve(final Reference<G> node, final VersionedResolveCallback<Addressable> callback) {
			// The failure is reported inside the call itself, so the callback has already heard it
			// when resolve returns.
			callback.onFailure(new Exception("down"));
		}

		@Override
		public void pullVersions(final Addressable node, final Reference<ChainedVersionData> last, final PullVersionsCallback callback) {
			callback.onFailure(new Exception("down"));
		}
	}

	/** Records the outcome of performSynchronizations. */
	private static class Performed implements LazySyncNetwork.SynchronizationCallback {
		/**
		 * Entries are the strings "all" and "failure" in the order the callbacks ran; tests
		 * compare whole lists, so a duplicate callback shows up as an extra entry.
		 */
		final List<String> events = new ArrayList<String>();

		@Override
		public void onAllSynchronizationsSuccessfullyPerformed() {
			events.add("all");
		}

		@Override
		public void onFailure(final Throwable t) {
			events.add("failure");
		}
	}

	/** Counts the steps added to it. */
	private static class CountingSpace extends ThreadSpace {
		/**
		 * Never reset, so tests read it as a running total across reads.
		 */
		int added;

		@Override
		public void add(final Step step) {
			added++;
			// Still hands the step to the parent, so counting only observes and does not change
			// what is scheduled.
			super.add(step);
		}
	}

	/** Changes the node on the server's side. */
	private void write(final String uri, final Object value) {
		// Picks replace when the master already defines the node and put otherwise, so the first
		// write(P, "a") creates the node and a later write(P, "b") makes its next version; the
		// version numbers asserted in later tests count these writes.
		s.master.processStatement(Nx.test().ifNodeId(uri).isDefined().in(s.master)
				? ForNetwork.replace().theNode(Nx.reference(uri)).withNode(node(uri, value))
				: ForNetwork.put().node(node(uri, value)));
	}

	/**
	 * Only IllegalStateException counts as a rejection; any other exception propagates and fails
	 * the test, and a normal return reaches fail.
	 */
	private static void assertRejected(final Runnable statement) {
		try {
			statement.run();
			fail("statement accepted");
		} catch (final IllegalStateException expected) {
		}
	}

	@Test
	public void assureLoadedNetworkAcceptsOnlyNodesHeldSynchronizedOrCreatedThroughIt() {
		write(P, "a");
		final InternalSynchronizedNetwork client = s.client();
		final AssureLoadedNetwork assured = new AssureLoadedNetwork(client);
		// The master holds P, but the client has not synchronized it, so both a read and a replace
		// through the wrapper are rejected.
		assertRejected(() -> valueOf(assured, P));
		assertRejected(() -> assured.processStatement(ForNetwork.replace().theNode(Nx.reference(P)).withNode(node(P, "b")), new Committed()));

		assured.synchronize(Nx.reference(P), new Synced());
		assertEquals("a", valueOf(assured, P));

		// Putting a new node is rejected too until it has been synchronized through the wrapper; Q
		// is undefined on the server, yet after synchronize the same put is accepted.
		assertRejected(() -> assured.processStatement(ForNetwork.put().node(node(Q, "q"))));
		assured.synchronize(Nx.reference(Q), new Synced());
		assured.processStatement(ForNetwork.put().node(node(Q, "q")));
		// Stays accepted when only a reference is left.
		assured.processStatement(ForNetwork.replace().theNode(Nx.reference(Q)).withNode(Nx.reference(Q)));
		// The read is not rejected after the replace, and it yields null because only a reference
		// is left.
		assertEquals(null, valueOf(assured, Q));
	}

	@Test
	public void assureLoadedNetworkAcceptsNodesDefinedLocallyButNotBareReferences() {
		final InternalSynchronizedNetwork client = s.client();
		// Nodes put straight into the client before wrapping count as loaded, while the bare
		// reference put for Q does not.
		client.processStatement(ForNetwork.put().node(node(P, "a")));
		client.processStatement(ForNetwork.put().node(Nx.reference(Q)));
		final AssureLoadedNetwork assured = new AssureLoadedNetwork(client);

		assertEquals("a", valueOf(assured, P));
		assertRejected(() -> valueOf(assured, Q));
	}

	@Test
	public void autoLoadNetworkSynchronizesAMissingNodeBeforeTheStatement() {
		write(P, "a");
		final InternalSynchronizedNetwork client = s.client();
		final InternalAutoLoadNetwork auto = new InternalAutoLoadNetwork(client);
		final Committed committed = new Committed();

		// The client never synchronized P, yet the replace is accepted; the server already held v1
		// from write, so the commit lands as v2.
		auto.processStatement(ForNetwork.replace().theNode(Nx.reference(P)).withNode(node(P, "b")), committed);

		assertEquals(Arrays.asList("committed " + P + "#v2"), committed.events);
		assertEquals("b", valueOf(s.master, P));
	}

	@Test
	public void autoLoadNetworkSynchronizesABareReferenceButNotAHeldNode() {
		final InternalSynchronizedNetwork client = s.client();
		// Q is held only as a bare reference, while P is held with content "a"; both then change
		// on the server.
		client.processStatement(ForNetwork.put().node(Nx.reference(Q)));
		write(P, "a");
		client.synchronize(Nx.reference(P), new Synced());
		write(Q, "q");
		write(P, "b");
		final InternalAutoLoadNetwork auto = new InternalAutoLoadNetwork(client);

		// The bare reference is synchronized on read and picks up "q", while the held P is not
		// synchronized again and still reads "a".
		assertEquals("q", valueOf(auto, Q));
		assertEquals("a", valueOf(auto, P));
	}

	@Test
	public void lazySyncNetworkDefersNodesItHolds() {
		write(P, "a");
		final LazySyncNetwork lazy = new InternalLazySyncNetwork(s.client());
		final Synced synced = new Synced();
		// The first call for a node that is not held runs at once and reports CHANGED; the second,
		// after the server moved to "b", is deferred and reports UNCHANGED with the value left at
		// "a".
		lazy.synchronize(Nx.reference(P), synced); // not held: at once
		write(P, "b");
		lazy.synchronize(Nx.reference(P), synced);
		assertEquals(Arrays.asList("CHANGED " + P, "UNCHANGED " + P), synced.events);
		assertEquals("a", valueOf(lazy, P));

		final Performed performed = new Performed();
		// Runs the deferred synchronization, so "b" becomes visible; a second call with nothing
		// deferred still reports "all".
		lazy.performSynchronizations(performed);
		assertEquals("b", valueOf(lazy, P));
		lazy.performSynchronizations(performed);
		assertEquals(Arrays.asList("all", "all"), performed.events);

		final Committed committed = new Committed();
		lazy.processStatement(ForNetwork.replace().theNode(Nx.reference(P)).withNode(node(P, "c")), committed);
		// v1 and v2 came from the two writes, so the local change commits as v3.
		assertEquals(Arrays.asList("committed " + P + "#v3"), committed.events);
	}

	@Test
	public void lazySyncNetworkReportsAFailedDeferredSynchronization() {
		final Failing failing = new Failing(s);
		final LazySyncNetwork lazy = new InternalLazySyncNetwork(s.client(failing));
		// Both puts go through the Failing connection, whose resolves and pulls fail.
		lazy.processStatement(ForNetwork.put().node(node(P, "a")));
		lazy.processStatement(ForNetwork.put().node(node(Q, "a")));
		lazy.synchronize(Nx.reference(P), new Synced());
		lazy.synchronize(Nx.reference(Q), new Synced());
		final Performed performed = new Performed();

		lazy.performSynchronizations(performed);
		failing.release();

		// Two deferred synchronizations fail, but the callback records a single "failure".
		assertEquals(Arrays.asList("failure"), performed.events);
	}

	@Test
	public void softAutoSyncNetworkSynchronizesOnlyForReadsOfNodeContent() {
		write(P, "a");
		final InternalSynchronizedNetwork client = s.client();
		final CountingSpace space = new CountingSpace();
		final InternalSoftAutoSyncNetwork soft = new InternalSoftAutoSyncNetwork(client, space);

		// Neither definition test schedules a step, and both report false, because they do not
		// read node content.
		assertFalse(Nx.test().ifNodeId(P).isDefined().in(soft));
		assertFalse(Nx.test().ifNodeId(P).isDefinedAsReference().in(soft));
		assertEquals(0, space.added);

		// Reading content adds exactly one step, and the loaded value is then visible in the
		// wrapped client as well.
		assertEquals("a", valueOf(soft, P));
		assertEquals(1, space.added);
		assertEquals("a", valueOf(client, P));
	}

	@Test
	public void softAutoSyncNetworkSynchronizesABareReferenceOncePerRoundButNotAHeldNode() {
		final HoldingConnection holding = new HoldingConnection(s.server);
		final InternalSynchronizedNetwork client = s.client(holding);
		client.processStatement(ForNetwork.put().node(node(P, "a")));
		client.processStatement(ForNetwork.put().node(Nx.reference(Q)));
		// Releases the held puts so that only the soft network's own traffic is held from here on.
		holding.release();
		final CountingSpace space = new CountingSpace();
		final InternalSoftAutoSyncNetwork soft = new InternalSoftAutoSyncNetwork(client, space);

		// P is held with content, so reading it adds no step.
		assertEquals("a", valueOf(soft, P));
		assertEquals(null, valueOf(soft, Q));
		assertEquals(null, valueOf(soft, Q));
		// Two reads of the bare reference Q add one step, because the second read comes while the
		// first synchronization is still held.
		assertEquals(1, space.added);
		assertEquals(1, holding.held());
		holding.release();
		// Once the held message is released, the next read of Q starts a new round and adds a
		// second step; Q is undefined on the server, so the value stays null.
		assertEquals(null, valueOf(soft, Q));
		assertEquals(2, space.added);
	}

	@Test
	public void multiSyncNetworkSynchronizesTheHelperFirstThenTheDecorated() {
		write(P, "a");
		final InternalSynchronizedNetwork helper = s.client();
		// The helper holds P before the multi network is built, so its pass finds P already
		// present.
		helper.synchronize(Nx.reference(P), new Synced());
		final HoldingConnection holding = new HoldingConnection(s.server);
		// A one-element array lets the anonymous subclass store the data passed to thenDo, since
		// captured locals must stay effectively final.
		final Object[] reported = new Object[1];
		final Synced synced = new Synced() {
			@Override
			public synchronized void thenDo(final Object data, final SynchronizationResult res) {
				super.thenDo(data, res);
				reported[0] = data;
			}
		};

		new MultiSyncNetwork(s.client(holding), helper).synchronize(Nx.reference(P), synced);
		// The decorated pass is held at the connection, so the callback has heard nothing yet,
		// although the helper pass has finished.
		assertEquals(1, holding.held());
		assertTrue(synced.events.isEmpty());
		holding.release();

		// The helper already held p and answered UNCHANGED with a reference; the decorated pass
		// resolved p: CHANGED.
		assertEquals(Arrays.asList("CHANGED " + P), synced.events);
		assertTrue(reported[0] instanceof Reference);
	}

	@Test
	public void multiSyncNetworkReportsAnUndefinedOrFailedHelperPassWithoutASecondPass() {
		final HoldingConnection holding = new HoldingConnection(s.server);
		final InternalSynchronizedNetwork decorated = s.client(holding);
		final Synced synced = new Synced();

		// The server has no P, so the helper reports undefined, and the decorated client is never
		// asked.
		new MultiSyncNetwork(decorated, s.client()).synchronize(Nx.reference(P), synced);
		// Here the helper's connection fails, and the failure is reported without a second pass;
		// held() stays 0 across both cases.
		new MultiSyncNetwork(decorated, s.client(new Failing(s))).synchronize(Nx.reference(P), synced);

		assertEquals(Arrays.asList("undefined " + P, "failure"), synced.events);
		assertEquals(0, holding.held());
	}
}

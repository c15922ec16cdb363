package nx.sync;

import static nx.sync.SyncTestSupport.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import nx.core.ForNetwork;
import nx.core.Nx;
import nx.sync.SyncTestSupport.Committed;
import nx.sync.SyncTestSupport.Events;
import nx.sync.SyncTestSupport.HoldingConnection;
import nx.sync.SyncTestSupport.Synced;
import nx.sync.internal.InternalSynchronizedNetwork;

public class SyncManagerTest {

	private static final String P = "http://test/p";
	private static final String Q = "http://test/q";

	private final SyncTestSupport s = new SyncTestSupport();

	@Test
	public void synchronizationListenersHearTheEngine() {
		final InternalSynchronizedNetwork writer = s.client();
		writer.processStatement(ForNetwork.put().node(node(P, "a")));
		writer.processStatement(ForNetwork.put().node(node(Q, "q")));
		final InternalSynchronizedNetwork client = s.client();
		final Events events = new Events();
		// The cast picks the listener interface the recorder is registered under, so only
		// synchronization events are expected and no "completed" entry appears.
		client.getSyncManager().addSyncListener((SynchronizationEvents) events);

		client.synchronize(Nx.reference(P), new Synced());
		// The client has never held P, so P arrives as one resolved batch with a single PUT rather
		// than as a newVersion.
		assertEquals(Arrays.asList("synchronizing " + P, "resolved [PUT(" + P + ", Node(" + P + ": a))]", "synchronized " + P),
				events.events);

		events.events.clear();
		writer.processStatement(ForNetwork.replace().theNode(Nx.reference(P)).withNode(node(P, "b")));
		client.synchronize(Nx.reference(P), new Synced());
		// P is now held, so the writer's replace reaches the client as a pulled version; the put
		// made P's v1 and the replace makes v2.
		assertEquals(Arrays.asList("synchronizing " + P, "newVersion " + P + "#v2", "synchronized " + P), events.events);

		events.events.clear();
		// The writer put Q and this client never synchronized it, so this client's own put of Q
		// collides with the server's and the engine reports a conflict for Q.
		client.processStatement(ForNetwork.put().node(node(Q, "c")), new Committed());
		assertEquals(Arrays.asList("conflicted " + Q), events.events);
	}

	@Test
	public void processListenersHearCompletionUntilRemoved() {
		final HoldingConnection holding = new HoldingConnection(s.server);
		final InternalSynchronizedNetwork client = s.client(holding);
		final Events events = new Events();
		client.getSyncManager().addSyncListener((SyncProcessEvents) events);

		client.processStatement(ForNetwork.put().node(node(P, "a")));
		// Nothing is heard yet because the commit is still queued in the holding connection.
		assertEquals(Arrays.asList(), events.events);
		holding.release();
		assertTrue(events.events.contains("completed"));

		client.getSyncManager().removeSyncListener(events);
		events.events.clear();
		// The synchronize still runs and is released, which shows that a removed listener hears
		// nothing more.
		client.synchronize(Nx.reference(Q), new Synced());
		holding.release();
		assertEquals(Arrays.asList(), events.events);
	}

	@Test
	public void isSynchronizingWhileACommitOrResolveIsInFlight() {
		final HoldingConnection holding = new HoldingConnection(s.server);
		final InternalSynchronizedNetwork client = s.client(holding);
		final SyncManager manager = client.getSyncManager();

		client.processStatement(ForNetwork.put().node(node(P, "a")));
		// While the commit sits queued the manager reports P as synchronizing, and Q, which
		// nothing touches, as not.
		assertTrue(manager.isSynchronizing());
		assertTrue(manager.isSynchronizing(Nx.reference(P)));
		assertFalse(manager.isSynchronizing(Nx.reference(Q)));
		holding.release();
		assertFalse(manager.isSynchronizing());
		assertFalse(manager.isSynchronizing(Nx.reference(P)));

		client.synchronize(Nx.reference(Q), new Synced());
		assertTrue(manager.isSynchronizing());
		assertTrue(manager.isSynchronizing(Nx.reference(Q)));
		holding.release();
		assertFalse(manager.isSynchronizing());
		assertFalse(manager.isSynchronizing(Nx.reference(Q)));
	}
}

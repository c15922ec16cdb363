package nx.sync;

import static nx.sync.SyncTestSupport.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import nx.core.ForNetwork;
import nx.core.Nx;
import nx.core.domain.InternalNetwork;
import nx.core.nodes.v01.Reference;
import nx.core.statements.IsModifiying;
import nx.sync.SyncTestSupport.Committed;
import nx.sync.SyncTestSupport.HoldingConnection;
import nx.sync.SyncTestSupport.Synced;
import nx.sync.internal.InternalSynchronizedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;

public class SyncManagerTest {

	private static final String P = "http://test/p";
	private static final String Q = "http://test/q";

	private final SyncTestSupport s = new SyncTestSupport();

	/** Records the engine's events as strings. */
	private static class Events implements SynchronizationEvents, SyncProcessEvents {
		final List<String> events = new ArrayList<String>();

		@Override
		public void newVersion(final ChainedVersionData version) {
			events.add("newVersion " + version.getURI());
		}

		@Override
		public void nodeSynchronizing(final Reference<?> node) {
			events.add("synchronizing " + node.getURI());
		}

		@Override
		public void nodeSynchronized(final Reference<?> node) {
			events.add("synchronized " + node.getURI());
		}

		@Override
		public void nodeConflicted(final Reference<?> node) {
			events.add("conflicted " + node.getURI());
		}

		@Override
		public void nodesResolved(final List<IsModifiying<InternalNetwork>> statements) {
			events.add("resolved " + statements);
		}

		@Override
		public void onSynchronizationCompleted() {
			events.add("completed");
		}
	}

	@Test
	public void synchronizationListenersHearTheEngine() {
		final InternalSynchronizedNetwork writer = s.client();
		writer.processStatement(ForNetwork.put().node(node(P, "a")));
		writer.processStatement(ForNetwork.put().node(node(Q, "q")));
		final InternalSynchronizedNetwork client = s.client();
		final Events events = new Events();
		client.getSyncManager().addSyncListener((SynchronizationEvents) events);

		client.synchronize(Nx.reference(P), new Synced());
		assertEquals(Arrays.asList("synchronizing " + P, "resolved [PUT(" + P + ", Node(" + P + ": a))]", "synchronized " + P),
				events.events);

		events.events.clear();
		writer.processStatement(ForNetwork.replace().theNode(Nx.reference(P)).withNode(node(P, "b")));
		client.synchronize(Nx.reference(P), new Synced());
		assertEquals(Arrays.asList("synchronizing " + P, "newVersion " + P + "#v2", "synchronized " + P), events.events);

		events.events.clear();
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
		assertEquals(Arrays.asList(), events.events);
		holding.release();
		assertTrue(events.events.contains("completed"));

		client.getSyncManager().removeSyncListener(events);
		events.events.clear();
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

/*
 * Exercises synchronize on a client against nodes that other clients committed to the shared
 * master. Usually client a writes through the server, then client b or c synchronizes and reads
 * its own local network with valueOf and child queries to show what arrived. The tests cover a
 * first resolve of a whole tree, pulls of newer versions, a node the server does not define, and
 * two requests merged behind a held commit. They also cover the shared cache, a removal that needs
 * a child resolved first, a pulled version that cannot apply locally, and the NxSync grammar entry
 * points.
 */
package nx.sync;

import static nx.sync.SyncTestSupport.node;
import static nx.sync.SyncTestSupport.valueOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import nx.core.Addressable;
import nx.core.ForNetwork;
import nx.core.Nx;
import nx.core.nodes.v01.Reference;
import nx.core.utils.lighttree.ValueNode;
import nx.sync.SyncTestSupport.Committed;
import nx.sync.SyncTestSupport.Events;
import nx.sync.SyncTestSupport.HoldingConnection;
import nx.sync.SyncTestSupport.MapCache;
import nx.sync.SyncTestSupport.Synced;
import nx.sync.connections.VersionedResolveCallback;
import nx.sync.internal.InternalSynchronizedNetwork;
import nx.sync.nodes.v01.VersionedNode;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.UndefinedVersionData;

public class SynchronizeTest {

	private static final String P = "http://test/p", C = "http://test/c", D = "http://test/d", Q = "http://test/q";

	private final SyncTestSupport support = new SyncTestSupport();

	@Test
	public void resolvesANodeTheClientDoesNotHold() {
		final InternalSynchronizedNetwork a = support.client();
		final Committed committed = new Committed();
		// One Committed recorder collects every commit outcome in this test; its events are not
		// checked.
		a.processStatement(ForNetwork.put().node(node(P, "p")), committed);
		a.processStatement(ForNetwork.put().node(node(C, "c")), committed);
		a.processStatement(ForNetwork.put().node(node(Q, "q")), committed);
		a.processStatement(ForNetwork.appendChild(Nx.reference(P), C), committed);
		a.processStatement(ForNetwork.appendChild(Nx.reference(P), Q), committed);
		a.processStatement(ForNetwork.appendChild(Nx.reference(P), D), committed);
		// C stands twice in the tree: under P and under Q
		a.processStatement(ForNetwork.appendChild(Nx.reference(Q), C), committed);
		final InternalSynchronizedNetwork b = support.client();
		final Synced synced = new Synced();
		b.synchronize(Nx.reference(P), synced);
		assertEquals(Arrays.asList("CHANGED " + P), synced.events);
		assertEquals("p", valueOf(b, P));
		assertEquals("c", valueOf(b, C));
		// Children come back in the order they were appended on a: C, Q, D.
		assertEquals(Arrays.asList(C, Q, D), Nx.getChildrenReferences().ofNode(Nx.reference(P)).in(b));
		assertEquals(Arrays.asList(C), Nx.getChildrenReferences().ofNode(Nx.reference(Q)).in(b));
		// D was appended as a child but never put, so b holds it only as a reference.
		assertTrue(Nx.test().ifNodeId(D).isDefinedAsReference().in(b));
		// the statements that define the tree record no versions: P stands at the master's version
		assertEquals(P + "#v4", b.getLatestVersionForNode(Nx.reference(P)).getURI());
	}

	@Test
	public void pullsNewVersionsOfAHeldNode() {
		final InternalSynchronizedNetwork a = support.client();
		a.processStatement(ForNetwork.put().node(node(P, "p")), new Committed());
		final InternalSynchronizedNetwork b = support.client();
		b.synchronize(Nx.reference(P), new Synced());
		final Synced unchanged = new Synced();
		// A second synchronize with nothing new on the server reports UNCHANGED.
		b.synchronize(Nx.reference(P), unchanged);
		assertEquals(Arrays.asList("UNCHANGED " + P), unchanged.events);
		a.processStatement(ForNetwork.replace().theNode(Nx.reference(P)).withNode(node(P, "p2")), new Committed());
		final Synced changed = new Synced();
		b.synchronize(Nx.reference(P), changed);
		assertEquals(Arrays.asList("CHANGED " + P), changed.events);
		assertEquals("p2", valueOf(b, P));
	}

	@Test
	public void injectsTheChildrenThatComeWithPulledVersions() {
		final InternalSynchronizedNetwork a = support.client();
		a.processStatement(ForNetwork.put().node(node(P, "p")), new Committed());
		a.processStatement(ForNetwork.put().node(node(C, "c")), new Committed());
		a.processStatement(ForNetwork.put().node(node(D, "d")), new Committed());
		a.processStatement(ForNetwork.appendChild(Nx.reference(P), C), new Committed());
		a.processStatement(ForNetwork.appendChild(Nx.reference(C), D), new Committed());
		final InternalSynchronizedNetwork b = support.client();
		b.synchronize(Nx.reference(P), new Synced());
		// These changes come after b's first synchronize, so b can learn them only by pulling P's
		// newer versions.
		a.processStatement(ForNetwork.put().node(node(Q, "q")), new Committed());
		a.processStatement(ForNetwork.appendChild(Nx.reference(C), Q), new Committed());
		a.processStatement(ForNetwork.replace().theNode(Nx.reference(P)).withNode(node(P, "p2")), new Committed());
		final Synced synced = new Synced();
		b.synchronize(Nx.reference(P), synced);
		assertEquals(Arrays.asList("CHANGED " + P), synced.events);
		// C comes newer than B holds it: its new child is defined and linked, D is not linked twice
		assertEquals("q", valueOf(b, Q));
		// D keeps its place and Q follows it, matching the order on the master.
		assertEquals(Arrays.asList(D, Q), Nx.getChildrenReferences().ofNode(Nx.reference(C)).in(b));
	}

	@Test
	public void reportsANodeTheServerDoesNotDefine() {
		final InternalSynchronizedNetwork b = support.client();
		final Events events = new Events();
		// Registered for synchronization events only.
		b.getSyncManager().addSyncListener((SynchronizationEvents) events);
		final Synced synced = new Synced();
		b.synchronize(Nx.reference(P), synced);
		assertEquals(Arrays.asList("undefined " + P), synced.events);
		// The engine still reports the start and end of synchronizing an undefined node, with no
		// resolved or newVersion event between them.
		assertEquals(Arrays.asList("synchronizing " + P, "synchronized " + P), events.events);
	}

	@Test
	public void sharesOneResolveBetweenRequestsForTheSameNode() {
		// A separate client commits P so that the master holds it before b exists.
		support.client().processStatement(ForNetwork.put().node(node(P, "p")), new Committed());
		final List<String> resolved = new ArrayList<String>();
		// The anonymous subclass records each resolve that actually reaches the connection, and
		// still holds it like any other call.
		final HoldingConnection connection = new HoldingConnection(support.server) {
			@Override
			public <T extends Addressable> void resolve(final Reference<T> node, final VersionedResolveCallback<Addressable> callback) {
				resolved.add(node.getURI());
				super.resolve(node, callback);
			}
		};
		final InternalSynchronizedNetwork b = support.client(connection);
		// the held commit keeps the process waiting while both requests come in
		b.processStatement(ForNetwork.put().node(node(Q, "q")), new Committed());
		final Synced first = new Synced(), second = new Synced();
		b.synchronize(Nx.reference(P), first);
		b.synchronize(Nx.reference(P), second);
		// Only the commit is queued; neither synchronize has sent a resolve yet, so both requests
		// wait inside the process.
		assertEquals(1, connection.held());
		connection.release();
		// One resolve for P serves both requests: the first reports CHANGED and the second finds P
		// already in place and reports UNCHANGED.
		assertEquals(Arrays.asList(P), resolved);
		assertEquals(Arrays.asList("CHANGED " + P), first.events);
		assertEquals(Arrays.asList("UNCHANGED " + P), second.events);
		assertEquals("p", valueOf(b, P));
	}

	@Test
	public void resolvesFromTheSharedCacheAndFillsIt() {
		final MapCache cache = new MapCache();
		final InternalSynchronizedNetwork b = support.client();
		// The cache is set before the first synchronize so that resolving Q can consult it.
		b.getSyncManager().setSharedCache(cache);
		// the master lacks Q: only the cache can resolve it; its child C comes with an undefined version
		final ValueNode<VersionedNode> tree = new ValueNode<VersionedNode>(new VersionedNode(node(Q, "cached"),
				new ChainedVersionData(Q + "#v1", Nx.reference(Q), 1, null, null)));
		// The child carries an UndefinedVersionData, so b takes C in only as a reference, as
		// checked below.
		tree.addChild(new ValueNode<VersionedNode>(new VersionedNode(node(C, "c"), new UndefinedVersionData(Nx.reference(C)))));
		cache.entries.put(Q, tree);
		final Synced fromCache = new Synced();
		b.synchronize(Nx.reference(Q), fromCache);
		assertEquals(Arrays.asList("CHANGED " + Q), fromCache.events);
		assertEquals("cached", valueOf(b, Q));
		assertTrue(Nx.test().ifNodeId(C).isDefinedAsReference().in(b));

		support.client().processStatement(ForNetwork.put().node(node(P, "p")), new Committed());
		b.synchronize(Nx.reference(P), new Synced());
		// After resolving P from the server, the engine writes the result into the cache under P
		// at the server's first version.
		assertEquals(P + "#v1", cache.entries.get(P).getValue().getVersion().getURI());
		b.processStatement(ForNetwork.put().node(node(D, "d")), new Committed());
		// A local commit fills the cache too, with the version the server assigned.
		assertEquals(D + "#v1", cache.entries.get(D).getValue().getVersion().getURI());
	}

	@Test
	public void retriesAnImpossibleRemovalAfterSynchronizingTheChildren() {
		final InternalSynchronizedNetwork a = support.client();
		a.processStatement(ForNetwork.put().node(node(P, "p")), new Committed());
		// C is put as a bare reference, with no value.
		a.processStatement(ForNetwork.put().node(Nx.reference(C)), new Committed());
		a.processStatement(ForNetwork.appendChild(Nx.reference(P), C), new Committed());
		final InternalSynchronizedNetwork b = support.client();
		b.synchronize(Nx.reference(P), new Synced());
		assertTrue(Nx.test().ifNodeId(C).isDefinedAsReference().in(b));
		a.processStatement(ForNetwork.replace().theNode(Nx.reference(C)).withNode(node(C, "c")), new Committed());
		a.processStatement(ForNetwork.removeChild(Nx.reference(P), C), new Committed());
		// B holds C as a bare reference, so it resolves C before it can apply the removal
		final Synced synced = new Synced();
		b.synchronize(Nx.reference(P), synced);
		assertEquals(Arrays.asList("CHANGED " + P), synced.events);
		assertEquals("c", valueOf(b, C));
		// After the retry P has no children left in b.
		assertEquals(Collections.emptyList(), Nx.getChildrenReferences().ofNode(Nx.reference(P)).in(b));
	}

	@Test
	public void failsOnAPulledVersionThatIsImpossibleLocally() {
		final InternalSynchronizedNetwork a = support.client();
		a.processStatement(ForNetwork.put().node(node(P, "p")), new Committed());
		final InternalSynchronizedNetwork b = support.client();
		b.synchronize(Nx.reference(P), new Synced());
		b.getSyncManager().setCached(true);
		// B links C locally and holds the change back; A's link of C reaches the server first
		b.processStatement(ForNetwork.appendChild(Nx.reference(P), C), new Committed());
		a.processStatement(ForNetwork.appendChild(Nx.reference(P), C), new Committed());
		final Synced synced = new Synced();
		b.synchronize(Nx.reference(P), synced);
		// Only a failure is reported, and its message begins with the engine's text for a pulled
		// version that does not fit b's local state.
		assertEquals(Arrays.asList("failure"), synced.events);
		assertTrue(synced.failure.getMessage().startsWith("Received invalid new version from server"));
	}

	@Test
	public void synchronizesThroughTheGrammars() {
		support.client().processStatement(ForNetwork.put().node(node(P, "p")), new Committed());
		final InternalSynchronizedNetwork b = support.client();
		final Synced synced = new Synced();
		// The callback form hands the result to the andThen callback; over the direct server
		// connection it arrives before the next line.
		NxSync.synchronizeWithCallback(Nx.reference(P)).in(b).andThen(synced);
		assertEquals(Arrays.asList("CHANGED " + P), synced.events);
		final InternalSynchronizedNetwork c = support.client();
		// The plain form takes no callback, so the result is checked in c's local network right
		// after.
		NxSync.synchronize(Nx.reference(P)).in(c);
		assertEquals("p", valueOf(c, P));
		try {
			// D was never put on the master, so the plain form throws a RuntimeException whose
			// message names D.
			NxSync.synchronize(Nx.reference(D)).in(c);
			fail();
		} catch (final RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(D));
		}
	}
}

/*
 * Runs clients against ServerStandIn through SyncTestSupport, which this class extends to get the
 * master, the server, client(), node and valueOf. The tests cover commit, resolve and pull between
 * two clients, validation that reports each bad step without writing anything, and clearing older
 * versions of a node.
 */
package nx.sync.server;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import nx.core.ForNetwork;
import nx.core.Nx;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.SyncTestSupport;
import nx.sync.VersionConflictType;
import nx.sync.connections.ConnectionClearVersionsCallback;
import nx.sync.connections.ValidateCallback;
import nx.sync.connections.ValidationStep;
import nx.sync.internal.InternalSynchronizedNetwork;
import nx.versions.InMemoryVersionedNetwork;
import nx.versions.NxVersionsExt;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.InitialVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

public class ServerStandInTest extends SyncTestSupport {

	private static final String P = "http://test/p";
	private static final String C = "http://test/c";

	@Test
	public void clientsCommitResolveAndPullThroughTheStandIn() {
		final InternalSynchronizedNetwork a = client();
		final InternalSynchronizedNetwork b = client();
		final Committed committed = new Committed();
		a.processStatement(ForNetwork.put().node(node(P, "a")), committed);
		a.processStatement(ForNetwork.put().node(node(C, "c")), committed);
		// Appending C to P makes a second version of P, so three commits are reported.
		a.processStatement(ForNetwork.appendChild(Nx.reference(P), C), committed);
		assertEquals(asList("committed " + P + "#v1", "committed " + C + "#v1", "committed " + P + "#v2"), committed.events);
		assertEquals(asList(C), Nx.getChildrenReferences().ofNode(Nx.reference(P)).in(master));

		final Synced synced = new Synced();
		b.synchronize(Nx.reference(P), synced);
		// The node was never written anywhere, so the server reports it as undefined.
		b.synchronize(Nx.reference("http://test/none"), synced);
		assertEquals("a", valueOf(b, P));
		assertEquals(asList(C), Nx.getChildrenReferences().ofNode(Nx.reference(P)).in(b));

		a.processStatement(ForNetwork.replace().theNode(Nx.reference(P)).withNode(node(P, "a2")), committed);
		// After a's change, the first pull reports CHANGED and the second, with nothing new,
		// reports UNCHANGED.
		b.synchronize(Nx.reference(P), synced);
		b.synchronize(Nx.reference(P), synced);
		assertEquals(asList("CHANGED " + P, "undefined http://test/none", "CHANGED " + P, "UNCHANGED " + P), synced.events);
		assertEquals("a2", valueOf(b, P));
	}

	@Test
	public void validateReportsOutdatedAndImpossibleStepsWithoutChangingTheMaster() {
		client().processStatement(ForNetwork.put().node(node(P, "a")));
		final ChainedVersionData latest = master.getLatestVersionForNode(Nx.reference(P));
		final InMemoryVersionedNetwork local = new InMemoryVersionedNetwork();
		local.processStatement(ForNetwork.put().node(node(P, "a")));
		// Built in a separate network from a put and a replace, so change is a later version of P
		// than the master's latest.
		final ChainedVersionData change = (ChainedVersionData) local.processStatement(ForNetwork.replace().theNode(Nx.reference(P)).withNode(node(P, "b")));
		// A version of P from an unrelated, empty network.
		final ChainedVersionData taken = (ChainedVersionData) new InMemoryVersionedNetwork().processStatement(ForNetwork.put().node(node(P, "x")));
		// Based on the master's latest version with offset 0, which is the one combination that
		// validates.
		final ValidationStep valid = step(change, new RelativeVersionData(Nx.reference(latest), 0));

		final List<String> events = validate(asList(valid,
				step(change, new RelativeVersionData(Nx.reference(NxVersionsExt.undefinedVersion(Nx.reference(P))), 0)),
				step(change, new RelativeVersionData(Nx.reference(latest), 1)),
				step(taken, new RelativeVersionData(Nx.reference(latest), 0))));
		// Step 0 is valid and goes unreported, and each later step is reported with its index: an
		// undefined base, an offset of 1 past the latest, and the unrelated version.
		assertEquals(asList("outdated 1 NEWER_VERSIONS_ON_SERVER", "outdated 2 PREDECESSOR_INVALID",
				"impossible 3 " + taken.getURI()), events);
		assertEquals(asList("all valid"), validate(asList(valid)));
		// Validation writes nothing: P is still at version 1 with value "a".
		assertEquals(1, master.getLatestVersionForNode(Nx.reference(P)).getVersionNumber());
		assertEquals("a", valueOf(master, P));
	}

	@Test
	public void clearVersionsKeepsTheNewestVersionsOfTheNode() {
		final InternalSynchronizedNetwork a = client();
		a.processStatement(ForNetwork.put().node(node(P, "a")));
		a.processStatement(ForNetwork.replace().theNode(Nx.reference(P)).withNode(node(P, "b")));
		a.processStatement(ForNetwork.replace().theNode(Nx.reference(P)).withNode(node(P, "c")));
		final List<Integer> dropped = new ArrayList<Integer>();
		server.clearVersions(Nx.reference(P), 1, new ConnectionClearVersionsCallback() {

			@Override
			public void onSuccess(final int noOfClearedVersions) {
				dropped.add(noOfClearedVersions);
			}

			@Override
			public void onFailure(final Throwable t) {
				// Any failure or unauthorized answer fails the test at once.
				throw new AssertionError(t);
			}

			@Override
			public void onUnauthorized(final InvalidAuthorizationCause cause, final String message) {
				throw new AssertionError(cause);
			}
		});
		// With three versions and an argument of 1, two are dropped.
		assertEquals(asList(2), dropped);
		// Pulling from the initial version then returns only v3, and the value is still "c".
		assertEquals(asList(new ChainedVersionData(P + "#v3", null, 3, null, null)),
				master.pullVersionsForNode(Nx.reference(P), Nx.reference(new InitialVersionData(Nx.reference(P))), null));
		assertEquals("c", valueOf(master, P));
	}

	private static ValidationStep step(final ChainedVersionData version, final RelativeVersionData base) {
		// Pairs a version with the base that the client claims to have received last from the
		// server.
		return new ValidationStep() {

			@Override
			public ChainedVersionData getVersion() {
				return version;
			}

			@Override
			public RelativeVersionData getClientsLastReceivedVersionFromServer() {
				return base;
			}
		};
	}

	private List<String> validate(final List<ValidationStep> steps) {
		final List<String> events = new ArrayList<String>();
		// Events are read right after validate returns, so the assertions rely on the server
		// answering within the call.
		server.validate(steps, new ValidateCallback() {

			@Override
			public void onAllValid() {
				events.add("all valid");
			}

			@Override
			public void onOutdatedStep(final int stepIndex, final VersionConflictType versionConflictType) {
				events.add("outdated " + stepIndex + " " + versionConflictType);
			}

			@Override
			public void onImpossibleStep(final int stepIndex, final ChainedVersionData version, final ValidationMessage message) {
				events.add("impossible " + stepIndex + " " + version.getURI());
			}

			@Override
			public void onFailure(final Throwable t) {
				throw new AssertionError(t);
			}
		});
		return events;
	}
}

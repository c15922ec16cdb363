package nx.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import delight.async.callbacks.ValueCallback;
import delight.functional.Maybe;
import nx.core.Addressable;
import nx.core.domain.InternalNetwork;
import nx.core.Network;
import nx.core.Nodes;
import nx.core.Nx;
import nx.core.decorators.v01.AddressableValue;
import nx.core.nodes.v01.Reference;
import nx.core.statements.IsModifiying;
import nx.core.utils.lighttree.TreeNode;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.connections.CommitCallback;
import nx.sync.connections.ConnectionClearVersionsCallback;
import nx.sync.connections.ConnectionState;
import nx.sync.connections.LocalNetworkConnection;
import nx.sync.connections.PullVersionsCallback;
import nx.sync.connections.ValidateCallback;
import nx.sync.connections.ValidationStep;
import nx.sync.connections.VersionedResolveCallback;
import nx.sync.grammars.CommittedCallback;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.grammars.WhenSynchronized;
import nx.sync.internal.InternalSynchronizedNetwork;
import nx.sync.internal.syncworker.cache.SharedSyncCache;
import nx.sync.nodes.v01.VersionedNode;
import nx.sync.server.ServerStandIn;
import nx.versions.InMemoryVersionedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

/**
 * What the tests share: a master network with the server stand-in over it, clients over their own
 * networks, callbacks that record what they hear, a connection that holds back calls and a
 * map-backed shared cache.
 */
public class SyncTestSupport {

	/**
	 * The master is the only place where clients' changes meet; JUnit makes a new test instance
	 * for each test method, so each test gets a fresh master.
	 */
	public final InMemoryVersionedNetwork master = new InMemoryVersionedNetwork();
	public final ServerStandIn server = new ServerStandIn(master);

	public InternalSynchronizedNetwork client() {
		return client(server);
	}

	public InternalSynchronizedNetwork client(final LocalNetworkConnection connection) {
		// Each client starts over its own empty local network and knows nothing of the master
		// until it commits or synchronizes.
		return new InternalSynchronizedNetwork(new InMemoryVersionedNetwork(), connection, null);
	}

	public static AddressableValue node(final String uri, final Object value) {
		return Nodes.define(value).at(uri);
	}

	/**
	 * The value of the node in the network; null where it is not defined with a value.
	 */
	public static Object valueOf(final Network network, final String uri) {
		final Object node = Nx.dereference(Nx.reference(uri)).in(network);
		// A node held only as a reference is not an AddressableValue, so it reads as null just as
		// an absent node does.
		return node instanceof AddressableValue ? ((AddressableValue) node).getDecoratedValue() : null;
	}

	/**
	 * Records the outcome of commits: "committed <server version URI>", "impossible", "failure",
	 * "unauthorized <cause>".
	 */
	public static class Committed extends CommittedCallback {
		/**
		 * Entries are appended in the order the callbacks arrive, so tests can compare the list
		 * with an expected sequence.
		 */
		public final List<String> events = new ArrayList<String>();
		/**
		 * Keeps the message from the most recent onImpossible so a test can check why the version
		 * could not be applied.
		 */
		public ValidationMessage message;
		public Throwable failure;

		@Override
		public synchronized void onSuccessfullyCommitted(final ChainedVersionData localVersion,
				final Reference<ChainedVersionData> serverVersion) {
			events.add("committed " + serverVersion.getURI());
		}

		@Override
		public synchronized void onUnauthorized(final InvalidAuthorizationCause cause, final String message) {
			events.add("unauthorized " + cause);
		}

		@Override
		public synchronized void onFailure(final Throwable t) {
			failure = t;
			events.add("failure");
		}

		@Override
		public synchronized void onImpossible(final ChainedVersionData impossibleVersion, final ValidationMessage message) {
			this.message = message;
			events.add("impossible");
		}
	}

	/**
	 * Records the outcome of synchronizations: "CHANGED <URI>", "UNCHANGED <URI>", "undefined <URI>",
	 * "failure", "unauthorized <cause>".
	 */
	public static class Synced extends WhenSynchronized {
		public final List<String> events = new ArrayList<String>();
		public Throwable failure;

		@Override
		public synchronized void thenDo(final Object data, final SynchronizationResult res) {
			events.add(res + " " + ((Addressable) data).getURI());
		}

		@Override
		public synchronized void onUndefined(final Reference<?> node) {
			events.add("undefined " + node.getURI());
		}

		@Override
		public synchronized void onUnauthorized(final InvalidAuthorizationCause cause, final String message) {
			events.add("unauthorized " + cause);
		}

		@Override
		public synchronized void onFailure(final Throwable t) {
			failure = t;
			events.add("failure");
		}
	}

	/** Records the engine's events as strings. */
	public static class Events implements SynchronizationEvents, SyncProcessEvents {
		/**
		 * One list serves both listener interfaces, so the events that appear depend on which
		 * interface the recorder was registered under.
		 */
		public final List<String> events = new ArrayList<String>();

		@Override
		public synchronized void newVersion(final ChainedVersionData version) {
			events.add("newVersion " + version.getURI());
		}

		@Override
		public synchronized void nodeSynchronizing(final Reference<?> node) {
			events.add("synchronizing " + node.getURI());
		}

		@Override
		public synchronized void nodeSynchronized(final Reference<?> node) {
			events.add("synchronized " + node.getURI());
		}

		@Override
		public synchronized void nodeConflicted(final Reference<?> node) {
			events.add("conflicted " + node.getURI());
		}

		@Override
		public synchronized void nodesResolved(final List<IsModifiying<InternalNetwork>> statements) {
			// The list's own toString gives the text, for example "resolved [PUT(...)]" for a
			// single put.
			events.add("resolved " + statements);
		}

		@Override
		public synchronized void onSynchronizationCompleted() {
			events.add("completed");
		}
	}

	/**
	 * Passes every call on; tests override the calls they answer themselves.
	 */
	public static class Passing implements LocalNetworkConnection {
		/**
		 * Protected so that subclasses can forward the calls they do not answer themselves.
		 */
		protected final LocalNetworkConnection decorated;

		public Passing(final LocalNetworkConnection decorated) {
			this.decorated = decorated;
		}

		@Override
		public ConnectionState getState() {
			return decorated.getState();
		}

		@Override
		public void commit(final ChainedVersionData version, final RelativeVersionData lastReceivedVersion,
				final CommitCallback callback) {
			decorated.commit(version, lastReceivedVersion, callback);
		}

		@Override
		public void validate(final List<ValidationStep> steps, final ValidateCallback callback) {
			decorated.validate(steps, callback);
		}

		@Override
		public void pullVersions(final Addressable forNode, final Reference<ChainedVersionData> lastReceivedVersion,
				final PullVersionsCallback callback) {
			decorated.pullVersions(forNode, lastReceivedVersion, callback);
		}

		@Override
		public void clearVersions(final Addressable forNode, final int noOfVersionsToKeep,
				final ConnectionClearVersionsCallback callback) {
			decorated.clearVersions(forNode, noOfVersionsToKeep, callback);
		}

		@Override
		public <GPType extends Addressable> void resolve(final Reference<GPType> node,
				final VersionedResolveCallback<Addressable> callback) {
			decorated.resolve(node, callback);
		}
	}

	/**
	 * Holds back every call until release() passes the held calls on, in order.
	 */
	public static class HoldingConnection implements LocalNetworkConnection {
		private final LocalNetworkConnection decorated;
		/**
		 * A first-in, first-out queue of deferred calls; each lambda captures its arguments, so
		 * release() replays every call exactly as it was made.
		 */
		private final List<Runnable> held = new LinkedList<Runnable>();

		public HoldingConnection(final LocalNetworkConnection decorated) {
			this.decorated = decorated;
		}

		/**
		 * Tests use the count to check how many calls have reached the connection, for example
		 * exactly one before release.
		 */
		public int held() {
			return held.size();
		}

		public void release() {
			// The loop checks the live queue rather than a snapshot, so a call that a released
			// call queues while it runs is also run in this same release.
			while (!held.isEmpty()) {
				// The head is removed before it runs, so a call that queues more work never sees
				// itself still at the front.
				held.remove(0).run();
			}
		}

		@Override
		public ConnectionState getState() {
			// getState returns a value, so it is answered at once rather than held.
			return decorated.getState();
		}

		@Override
		public void commit(final ChainedVersionData version, final RelativeVersionData lastReceivedVersion,
				final CommitCallback callback) {
			held.add(() -> decorated.commit(version, lastReceivedVersion, callback));
		}

		@Override
		public void validate(final List<ValidationStep> steps, final ValidateCallback callback) {
			held.add(() -> decorated.validate(steps, callback));
		}

		@Override
		public void pullVersions(final Addressable forNode, final Reference<ChainedVersionData> lastReceivedVersion,
				final PullVersionsCallback callback) {
			held.add(() -> decorated.pullVersions(forNode, lastReceivedVersion, callback));
		}

		@Override
		public void clearVersions(final Addressable forNode, final int noOfVersionsToKeep,
				final ConnectionClearVersionsCallback callback) {
			held.add(() -> decorated.clearVersions(forNode, noOfVersionsToKeep, callback));
		}

		@Override
		public <GPType extends Addressable> void resolve(final Reference<GPType> node,
				final VersionedResolveCallback<Addressable> callback) {
			held.add(() -> decorated.resolve(node, callback));
		}
	}

	/**
	 * A shared cache backed by a map; answers at once.
	 */
	public static class MapCache implements SharedSyncCache {
		/**
		 * Keyed by the URI of the node in the tree's root value; tests may fill it directly to
		 * seed the cache.
		 */
		public final Map<String, TreeNode<VersionedNode>> entries = new HashMap<String, TreeNode<VersionedNode>>();

		@Override
		public void put(final TreeNode<VersionedNode> data) {
			// A later put for the same URI replaces the earlier tree.
			entries.put(data.getValue().getNode().getURI(), data);
		}

		@Override
		public void get(final String uri, final ValueCallback<Maybe<TreeNode<VersionedNode>>> callback) {
			// Answers on the caller's thread before get returns, wrapping what the map holds,
			// which is null for a URI it lacks.
			callback.onSuccess(new Maybe<TreeNode<VersionedNode>>(entries.get(uri)));
		}

		@Override
		public void remove(final Addressable data) {
			entries.remove(data.getURI());
		}
	}
}

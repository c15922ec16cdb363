package nx.sync.connections;

import static nx.sync.SyncTestSupport.node;
import static nx.sync.SyncTestSupport.valueOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import delight.concurrency.schedule.ThreadSpace;
import nx.core.Addressable;
import nx.core.ForNetwork;
import nx.core.Nx;
import nx.core.nodes.v01.Reference;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.SyncTestSupport;
import nx.sync.SyncTestSupport.Passing;
import nx.sync.SyncTestSupport.Committed;
import nx.sync.SyncTestSupport.Synced;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.internal.InternalSynchronizedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

/**
 * Each decorator between a client and the server stand-in, for a commit and a synchronize.
 */
public class ConnectionDecoratorsTest {

	private static final String P = "http://test/p";
	private static final String C = "http://test/c";
	private static final String Q = "http://test/q";

	private final SyncTestSupport s = new SyncTestSupport();

	@Test
	public void loggingConnectionLogsEveryCallAndAnswerInOrder() {
		final LoggingConnection logging = new LoggingConnection(s.server);
		final InternalSynchronizedNetwork client = s.client(logging);
		client.processStatement(ForNetwork.put().node(node(P, "one")), new Committed());
		changeElsewhere();
		client.synchronize(Nx.reference(P), new Synced());
		client.synchronize(Nx.reference(Q), new Synced());
		// The first commit of P names an undefined last-received version and gets v1;
		// changeElsewhere's replace and appended child then make v2 and v3, which one pull brings
		// back together.
		assertEquals(Arrays.asList(
				"commit(version:Version(http://test/p#v1), lastReceivedVersion: http://test/p#undefined+0)",
				"commit.onSuccess(serverVersion:Reference(http://test/p#v1), newVersionNumber:1, previousVersion:Reference(http://test/p#undefined)",
				"pullVersions(forNode:Reference(http://test/p), lastReceivedVersion:Reference(http://test/p#v1))",
				"pullVersion.onNewVersions(version:[Version(http://test/p#v2), Version(http://test/p#v3)])",
				"resolve(node:Reference(http://test/q))",
				"resolve.onUndefined(Reference(http://test/q))"), logging.getLogEntries());
		// clearLog empties the entries that getLogEntries returns.
		logging.clearLog();
		assertEquals(0, logging.getLogEntries().size());
	}

	@Test
	public void loggingConnectionLogsRefusalsUnderCommitAndPullVersions() {
		s.client().processStatement(ForNetwork.put().node(node(P, "one")), new Committed());
		// The logger wraps Refusing, so the refusals reach it as answers from the connection
		// below.
		final LoggingConnection logging = new LoggingConnection(new Refusing(s.server));
		final InternalSynchronizedNetwork client = s.client(logging);
		// The first synchronize resolves P; the second pulls versions and is refused, and the
		// commit of Q below is refused as well.
		client.synchronize(Nx.reference(P), new Synced());
		client.synchronize(Nx.reference(P), new Synced());
		client.processStatement(ForNetwork.put().node(node(Q, "q")), new Committed());
		assertEquals(Arrays.asList("resolve", "resolve.onResolve", "pullVersions", "pullVersions.onUnauthorized",
				"commit", "commit.onUnauthorized"), calls(logging));
		// The sixth entry, at index 5, carries the cause and message in full.
		assertEquals("commit.onUnauthorized(NOT_AUTHORIZED: refused)", logging.getLogEntries().get(5));
	}

	@Test
	public void serializingConnectionPassesCommitsResolvesAndPullsThroughSerialization() {
		final InternalSynchronizedNetwork client = s.client(new SerializingConnection(s.server));
		final Committed committed = new Committed();
		client.processStatement(ForNetwork.put().node(node(P, "one")), committed);
		// Another client puts Q first, so this client's own put of Q cannot apply on the server.
		s.client().processStatement(ForNetwork.put().node(node(Q, "theirs")), new Committed());
		client.processStatement(ForNetwork.put().node(node(Q, "mine")), committed);
		final Synced synced = new Synced();
		client.synchronize(Nx.reference(Q), synced);
		changeElsewhere();
		client.synchronize(Nx.reference(P), synced);
		// The first commit succeeds; the second is impossible because the server already defines
		// Q.
		assertEquals(Arrays.asList("committed http://test/p#v1", "impossible"), committed.events);
		assertEquals("ValidationMessage(Node is already defined)", String.valueOf(committed.message));
		assertEquals(Arrays.asList("CHANGED " + Q, "CHANGED " + P), synced.events);
		// Synchronizing Q replaced the local "mine" with the server's "theirs".
		assertEquals("theirs", valueOf(client, Q));
		assertEquals("two", valueOf(client, P));
		assertEquals("child", valueOf(client, C));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void linearlizingConnectionRunsCallsInTheOrderTheyArrive() {
		final ThreadSpace space = new ThreadSpace();
		final LoggingConnection logging = new LoggingConnection(s.server);
		final LinearlizingConnection linear = new LinearlizingConnection(logging, space);
		// assertThrows needs the exception on the calling thread, so the null checks run before
		// anything is handed to the space.
		assertThrows(IllegalArgumentException.class, () -> linear.validate(null, null));
		assertThrows(IllegalArgumentException.class, () -> linear.commit(null, null, null));
		// A task added to the space before the client's calls runs before them, which shows that
		// the connection's calls join the space's queue in arrival order.
		space.add(() -> logging.getLog().add("earlier"));
		final InternalSynchronizedNetwork client = s.client(linear);
		client.processStatement(ForNetwork.put().node(node(P, "one")), new Committed());
		client.synchronize(Nx.reference(P), new Synced());
		// The pull answers unchanged because the client already holds the version it has just
		// committed.
		assertEquals(Arrays.asList("earlier", "commit", "commit.onSuccess", "pullVersions", "pullVersions.onUnchanged"),
				calls(logging));
	}

	@Test(timeout = 20000)
	public void delayingConnectionAnswersOnItsThreadOnePerDelay() throws InterruptedException {
		final InternalSynchronizedNetwork client = s.client(new DelayingConnection(s.server));
		final Answer commit = new Answer();
		client.processStatement(ForNetwork.put().node(node(P, "one")), new Committed() {
			@Override
			public synchronized void onSuccessfullyCommitted(final ChainedVersionData localVersion,
					final Reference<ChainedVersionData> serverVersion) {
				super.onSuccessfullyCommitted(localVersion, serverVersion);
				commit.arrive();
			}
		});
		assertTrue(commit.await(5, TimeUnit.SECONDS));
		final Answer sync = new Answer();
		client.synchronize(Nx.reference(P), new Synced() {
			@Override
			public synchronized void thenDo(final Object data, final SynchronizationResult res) {
				super.thenDo(data, res);
				sync.arrive();
			}
		});
		assertTrue(sync.await(5, TimeUnit.SECONDS));
		// Both answers ran on the decorator's own ProcessingThread, not on the test thread.
		assertTrue(commit.thread instanceof DelayingConnection.ProcessingThread);
		assertTrue(sync.thread instanceof DelayingConnection.ProcessingThread);
		// At least 45 ms must separate the two answers; a commit answered at time t means the sync
		// answer comes at t + 45 ms or later.
		assertTrue(sync.at - commit.at >= TimeUnit.MILLISECONDS.toNanos(45));
	}

	/**
	 * Another client sets the value of P to "two" and appends the child C.
	 */
	private void changeElsewhere() {
		final InternalSynchronizedNetwork other = s.client();
		other.synchronize(Nx.reference(P), new Synced());
		other.processStatement(ForNetwork.replace().theNode(Nx.reference(P)).withNode(node(P, "two")), new Committed());
		other.processStatement(ForNetwork.put().node(node(C, "child")), new Committed());
		other.processStatement(ForNetwork.appendChild(Nx.reference(P), C), new Committed());
	}

	/**
	 * The log entries up to their first parenthesis.
	 */
	private static List<String> calls(final LoggingConnection logging) {
		final List<String> calls = new ArrayList<String>();
		for (final String entry : logging.getLogEntries()) {
			// Splitting on "(" keeps only the call name; for example
			// "commit.onUnauthorized(NOT_AUTHORIZED: refused)" becomes "commit.onUnauthorized".
			calls.add(entry.split("\\(")[0]);
		}
		return calls;
	}

	/**
	 * A one-shot latch that also records the thread and time of the answer; both fields are
	 * written before countDown, so a waiter whose await returns true sees them.
	 */
	private static final class Answer extends CountDownLatch {
		private Thread thread;
		private long at;

		Answer() {
			super(1);
		}

		void arrive() {
			thread = Thread.currentThread();
			at = System.nanoTime();
			countDown();
		}
	}

	/**
	 * Passes resolves on, answers commits and pulls with onUnauthorized.
	 */
	private static final class Refusing extends Passing {

		Refusing(final LocalNetworkConnection decorated) {
			super(decorated);
		}

		@Override
		public void commit(final ChainedVersionData version, final RelativeVersionData lastReceivedVersion,
				final CommitCallback callback) {
			// Answers at once on the caller's thread without calling the server, so nothing is
			// committed.
			callback.onUnauthorized(InvalidAuthorizationCause.NOT_AUTHORIZED, "refused");
		}

		@Override
		public void pullVersions(final Addressable forNode, final Reference<ChainedVersionData> lastReceivedVersion,
				final PullVersionsCallback callback) {
			// Refuses the pull the same way, so the logger records pullVersions.onUnauthorized
			// right after pullVersions.
			callback.onUnauthorized(InvalidAuthorizationCause.NOT_AUTHORIZED, "refused");
		}
	}
}

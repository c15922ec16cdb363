/*
 * Wraps another connection so that every call except getState runs later, on a background daemon
 * thread. Each call becomes a task appended to a shared synchronized list. The thread started by
 * the constructor takes tasks from the head in order, running at most one per loop, and then
 * sleeps for the fixed delay. Callbacks from the wrapped connection therefore fire on that thread,
 * not on the caller's.
 */
package nx.sync.connections;

import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

import mx.gwtutils.GwtIncompatible;

import nx.core.Addressable;
import nx.core.nodes.v01.Reference;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

/**
 * Decorates a connection; a daemon thread runs queued tasks, pausing between them.
 */
@GwtIncompatible("Uses threads.")
public final class DelayingConnection implements LocalNetworkConnection {
	private final LocalNetworkConnection connection;
	/**
	 * Milliseconds slept after each loop pass, so consecutive tasks start at least 50 ms apart.
	 */
	private final int delay = 50;
	private final List<TimerTask> tasks;
	public class ProcessingThread extends Thread {
		@Override
		public void run() {
				while(true) {
					if (tasks.size() > 0) {
						// Only this thread removes tasks, so the head read after the size check is
						// still present when it is removed.
						final TimerTask t = tasks.get(0);
						tasks.remove(t);
						t.run();
					}
					Thread.yield();
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						// An interrupt ends the loop by throwing, which stops the thread and
						// leaves any queued tasks unrun.
						throw new RuntimeException(e);
					}
				}
			}
	}
	
	
	
	/**
	 * Every call below is queued as a task, so the processing thread forwards it to the wrapped
	 * connection after the delay.
	 */
	private void queue(final Runnable call) {
		tasks.add(new TimerTask() {
			@Override
			public void run() {
				call.run();
			}
		});
	}

	@Override
	public void validate(List<ValidationStep> steps, ValidateCallback callback) {
		queue(() -> connection.validate(steps, callback));
	}
	@Override
	public void commit(final ChainedVersionData version, final RelativeVersionData lastReceivedVersion,
			final CommitCallback callback) {
		queue(() -> connection.commit(version, lastReceivedVersion, callback));
	}
	
	@Override
	public void pullVersions(final Addressable forNode, final Reference<ChainedVersionData> lastReceivedVersion,
			final PullVersionsCallback callback) {
		queue(() -> connection.pullVersions(forNode, lastReceivedVersion, callback));
	}
	
	@Override
	public <GPType extends Addressable> void resolve(final Reference<GPType> node,
			final VersionedResolveCallback<Addressable> callback) {
		queue(() -> connection.resolve(node, callback));
	}

	@Override
	public void clearVersions(Addressable forNode, int noOfVersionsToKeep, ConnectionClearVersionsCallback callback) {
		queue(() -> connection.clearVersions(forNode, noOfVersionsToKeep, callback));
	}
	
	/**
	 * Starts the processing thread immediately. As a daemon it does not keep the JVM alive, so
	 * tasks still queued at exit may never run.
	 */
	public DelayingConnection(final LocalNetworkConnection connection) {
		this.connection = connection;
		this.tasks = new Vector<>();
		Thread t = new ProcessingThread();
		t.setDaemon(true);
		t.start();
	}
	@Override
	public ConnectionState getState() {
		return connection.getState();
	}
	
}

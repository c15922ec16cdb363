/*
 * Holds the shared parts of one pull cycle: a single PullLog, the PullState that reads it, and the
 * executor and two callback handlers. Each of these is built with a reference back to this object,
 * so they all reach the same log and the owning synchronization process.
 */
package nx.sync.internal.syncworker.pull;

import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.pull.operations.PullResponse;

public class PullProcess {

	private final PullLog log;
	private final PullState state;
	private final PullExecutor executor;
	private final ResolveHandler resolveHandler;
	private final PullVersionsHandler pullVersionsHandler;

	private final SynchronizationProcess syncProcess;
	
	public PullProcess(final SynchronizationProcess synchronizationProcess) {
		this.syncProcess = synchronizationProcess;
		
		this.log = new PullLog();
		this.state = new PullState(log);
		this.executor = new PullExecutor(this);
		this.resolveHandler = new ResolveHandler(this);
		this.pullVersionsHandler = new PullVersionsHandler(this);
	}
	
	/**
	 * The response is logged before the tick so that the tick already sees it among the responses
	 * to process.
	 */
	final public void receiveFromServerOrCache(PullResponse<?> response) {
		getLog().logReceivedFromServerOrCache(response);
		syncProcess.tick();
	}
	
	public PullExecutor getExecutor() {
		return executor;
	}
	
	public PullLog getLog() {
		return log;
	}

	public PullState getState() {
		return state;
	}
	
	public ResolveHandler getResolveHandler() {
		return resolveHandler;
	}

	public PullVersionsHandler getPullVersionsHandler() {
		return pullVersionsHandler;
	}

	public SynchronizationProcess getSyncProcess() {
		return syncProcess;
	}


	
	
}

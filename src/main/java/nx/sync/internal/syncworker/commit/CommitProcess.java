/*
 * Builds the commit components around one CommitLog, shared by the state that reads it and the
 * executor that writes it.
 */
package nx.sync.internal.syncworker.commit;

import nx.sync.internal.syncworker.SynchronizationProcess;

public class CommitProcess{
	
	private final CommitState state;
	private final CommitLog log=new CommitLog();
	
	
	private final CommitExecutor executor;


	public CommitState getState() {
		return state;
	}

	public CommitLog getLog() {
		return log;
	}

	public CommitExecutor getExecutor() {
		return executor;
	}

	public CommitProcess(final SynchronizationProcess syncProcess){
		// The log field is initialized before this body runs.
		state=new CommitState(log);
		executor=new CommitExecutor(syncProcess,state,log);
	}

}

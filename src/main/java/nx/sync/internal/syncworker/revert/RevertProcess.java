package nx.sync.internal.syncworker.revert;

import nx.sync.internal.syncworker.SynchronizationProcess;

/**
 * Holds the log, the state and the executor for one synchronization process.
 */
public final class RevertProcess {

    private final RevertLog log;

    private final RevertState state;

    private final RevertExecutor executor;

    /** The creating synchronizationProcess */
    private final SynchronizationProcess syncProcess;

    /**
     * Get state and state changing methods
     * 
     * @return
     */
    public final RevertLog getLog() {
        return log;
    }

    /**
     * Get state view methods
     * 
     * @return
     */
    public final RevertState getState() {
        return state;
    }

    /**
     * Get state scheduling and modifying methods
     * 
     * @return
     */
    public final RevertExecutor getExecutor() {
        return executor;
    }

    /**
     * Get main process
     * 
     * @return
     */
    public final SynchronizationProcess getSyncProcess() {
        return syncProcess;
    }

    public RevertProcess(SynchronizationProcess syncProcess) {
        super();

        this.syncProcess = syncProcess;

        // The log must be created first: the state reads it, and the executor reads both from this
        // object.
        log = new RevertLog();
        state = new RevertState(log);
        executor = new RevertExecutor(this);

    }

}

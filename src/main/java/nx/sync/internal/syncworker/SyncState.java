/*
 * Answers whether a node has been resolved by asking the sync cache of the process given at
 * construction.
 */
package nx.sync.internal.syncworker;

import nx.core.Addressable;

public final class SyncState {

    private final SynchronizationProcess process;

    public final boolean hasBeenResolved(Addressable forNode) {
        return process.getSyncCache().hasBeenResolved(forNode);
    }

    public SyncState(SynchronizationProcess process) {
        this.process = process;
    }

}

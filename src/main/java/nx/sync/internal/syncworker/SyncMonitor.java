/*
 * Holds three groups of listeners for a sync worker. Process listeners are told when
 * synchronization completes. Operation listeners are each tied to a list of Operations and are
 * called after one of those runs. The event forwarder handles per-node events. The two
 * notification methods iterate over snapshots, so a listener may add or remove listeners during a
 * callback without disturbing the current round.
 */
package nx.sync.internal.syncworker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import nx.sync.SyncProcessEvents;

public class SyncMonitor {

    /** Forwards synchronization events to the registered listeners. */
    private final SyncEventForwarder syncNotifiyer = new SyncEventForwarder();

    // with this method, you can add a sync process listener.
    public final void addProcessSyncListener(SyncProcessEvents listener) {
        processSyncEvents.add(listener);
        assert processSyncEvents.contains(listener);
    }

    /**
     * The assert checks registration only when assertions are enabled. If the listener was added
     * twice, only its first occurrence is removed.
     */
    public void removeProcessSyncListener(SyncProcessEvents listener) {
        assert processSyncEvents.contains(listener);
        processSyncEvents.remove(listener);
    }


    private static class SyncListenerEntry {

        public SyncListenerEntry(SyncOperationListener listener,
                List<OperationSelector.Operations> operations) {
            this.listener = listener;
            this.operations = operations;
        }

        public final SyncOperationListener listener;
        public final List<OperationSelector.Operations> operations;
    }

    public static interface SyncOperationListener {
        public void onAfterOperation();
    }

    /**
     * Each call adds a new entry. Entries are compared by identity, so registering the same
     * listener twice makes it fire twice for matching operations.
     */
    public void addOperationListener(List<OperationSelector.Operations> operations, SyncOperationListener listener) {
        operationListeners.add(new SyncListenerEntry(listener, operations));
    }

    /**
     * Removes one entry whose listener is the same object, or throws IllegalArgumentException if
     * there is none. When several entries match, which one goes depends on set iteration order.
     */
    public void removeOperationListener(SyncOperationListener listener) {
        ArrayList<SyncListenerEntry> copyListeners = new ArrayList<>(operationListeners);
        for(SyncListenerEntry e : copyListeners) {
            if(e.listener == listener) {
                operationListeners.remove(e);
                return;
            }
        }

        throw new IllegalArgumentException("This listener is not defined.");
    }

    /**
     * For example, a listener registered for SEND_COMMITS and SEND_PULL_REQUESTS is called after
     * either of them but not after WAIT. Listeners are called in HashSet iteration order, not
     * registration order.
     */
    public void triggerListenersAfterOperation(OperationSelector.Operations operation) {
        ArrayList<SyncListenerEntry> selected = new ArrayList<>(operationListeners);

        for(SyncListenerEntry e : selected) {
            if(e.operations.contains(operation))
                e.listener.onAfterOperation();
        }
    }

    private final List<SyncProcessEvents> processSyncEvents = new LinkedList<>();
    private final Set<SyncListenerEntry> operationListeners = new HashSet<>();

    public void notifySyncComplete() {
        ArrayList<SyncProcessEvents> selectedListeners = new ArrayList<>(processSyncEvents);

        for(SyncProcessEvents listner : selectedListeners) {
            listner.onSynchronizationCompleted();
        }
    }

    public SyncEventForwarder getSyncNotifiyer() {
        return syncNotifiyer;
    }
}

/*
 * Passes each synchronization event on to every registered listener in the order they were added,
 * so one SynchronizationEvents object can stand for many. Listeners must not be added while an
 * event is being forwarded, because each loop iterates the live list.
 */
package nx.sync.internal.syncworker;

import java.util.LinkedList;
import java.util.List;

import nx.core.domain.InternalNetwork;
import nx.core.nodes.v01.Reference;
import nx.core.statements.IsModifiying;
import nx.sync.SynchronizationEvents;
import nx.versions.nodes.v01.ChainedVersionData;

public class SyncEventForwarder implements SynchronizationEvents {
    @Override
    public void newVersion(ChainedVersionData version) {
        for(SynchronizationEvents listener : listeners) {
            listener.newVersion(version);
        }
    }

    /**
     * Duplicates are kept, so a listener added twice receives each event twice.
     */
    public void addListener(SynchronizationEvents syncEvents) {
        listeners.add(syncEvents);
    }

    @Override
    public void nodeSynchronizing(Reference<?> node) {
        for(SynchronizationEvents listener : listeners) {
            listener.nodeSynchronizing(node);
        }
    }

    @Override
    public void nodeSynchronized(Reference<?> node) {
        for(SynchronizationEvents listener : listeners) {
            listener.nodeSynchronized(node);
        }
    }

    @Override
    public void nodeConflicted(Reference<?> node) {
        for(SynchronizationEvents listener : listeners) {
            listener.nodeConflicted(node);
        }
    }

    @Override
    public void nodesResolved(
            List<IsModifiying<InternalNetwork>> statements) {
        for(SynchronizationEvents listener : listeners) {
            listener.nodesResolved(statements);
        }
    }

    private final List<SynchronizationEvents> listeners = new LinkedList<>();
}

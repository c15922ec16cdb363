/*
 * Lets a process report whether it is satisfied or needs action.
 */
package nx.sync.internal.syncworker;

public interface ProcessState {

    public enum MetaState {
        SATISFIED,
        ACTION_REQUIRED
    }

    public MetaState getMetaState();
}

/*
 * Client-facing entry to the sync worker. It builds one SynchronizationProcess from the master
 * connection, cached connection and client network, and turns client calls into process inputs.
 * synchronize() wraps a node and callback into a pull request, and pushVersion() forwards a local
 * version as a commit; both end in a tick, so work starts at once. isSynchronizing() reads the
 * process's sync cache, and addListener() registers with its notifier.
 */
package nx.sync.internal.syncworker;

import nx.core.domain.Version;
import nx.core.nodes.v01.Reference;
import nx.persistence.cache.Unloader;
import nx.sync.SynchronizationEvents;
import nx.sync.cached.CachedConnection;
import nx.sync.connections.LocalNetworkConnection;
import nx.sync.grammars.CommittedCallback;
import nx.sync.grammars.WhenSynchronized;
import nx.sync.internal.syncworker.pull.operations.SynchronizeNodeRequest;
import nx.versions.VersionedNetwork;
import nx.versions.nodes.ChainedVersion;

public class Synchronizer implements Unloader {

    private final SynchronizationProcess syncProcess;

    public SynchronizationProcess getSyncProcess() {
        return syncProcess;
    }

    public void synchronize(Reference<?> nodeId, WhenSynchronized callback) {
        this.synchronizeProtected(nodeId, callback);
    }

    private final void synchronizeProtected(Reference<?> nodeId, WhenSynchronized callback) {
        this.syncProcess.receiveFromClient(new SynchronizeNodeRequest(nodeId, callback));
    }

    public boolean isSynchronizing(Reference<?> node) {
        return this.syncProcess.getSyncCache().isSynchronizing(node);
    }

    public void pushVersion(Version<?> version, CommittedCallback committedCallback) {
        // Rejects anything that is not a ChainedVersion before it is queued, naming the offending
        // class in the message.
        if (!(version instanceof ChainedVersion)) {
            throw new IllegalArgumentException(
                    "Can process only ChainedVersions and not ["
                            + version.getClass() + "].");
        }
        this.syncProcess.receiveFromClient(version, committedCallback);
    }

    public void addListener(SynchronizationEvents listener) {
        this.syncProcess.getMonitor().getSyncNotifiyer().addListener(listener);
    }

    /**
     * The argument order here differs from SynchronizationProcess, whose constructor takes the
     * client network first.
     */
    public Synchronizer(LocalNetworkConnection master, CachedConnection cached,
                        VersionedNetwork slave) {
        this.syncProcess = new SynchronizationProcess(slave, master, cached);
    }


}

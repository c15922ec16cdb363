/*
 * Holds the two outside collaborators of a SynchronizationProcess, fixed at construction: the
 * client VersionedNetwork being synchronized, and the MessageSender built over the master and
 * cached connections.
 */
package nx.sync.internal.syncworker;

import nx.sync.internal.syncworker.cache.MessageSender;
import nx.versions.VersionedNetwork;

public class SynchronizationProcessExternalDependencies {

    private final VersionedNetwork clientNetwork;
    private final MessageSender messageSender;

    public MessageSender getMessageSender() {
        return messageSender;
    }

    public VersionedNetwork getClientNetwork() {
        return clientNetwork;
    }

    public SynchronizationProcessExternalDependencies(VersionedNetwork clientNetwork,
                                                      MessageSender messageSender) {
        this.clientNetwork = clientNetwork;
        this.messageSender = messageSender;
    }
}

/*
 * Wraps one SynchronizedNetwork and forwards every call to it unchanged, except synchronize, which
 * runs two synchronizations of the same node one after the other. The node is first synchronized
 * in syncHelper, and only after that succeeds is it synchronized in decoratedNetwork. The caller's
 * callback hears about the outcome once. On success it receives the node from the first stage and
 * the result from the second stage. Undefined, unauthorized and failure outcomes from either stage
 * are passed straight through to the caller.
 */
package nx.sync.internal.networks;

import java.util.List;

import nx.core.Addressable;
import nx.core.Network;
import nx.core.domain.Version;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.nodes.v01.Reference;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.NxSync;
import nx.sync.SyncManager;
import nx.sync.SynchronizedNetwork;
import nx.sync.grammars.CommittedCallback;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.grammars.WhenSynchronized;
import nx.versions.nodes.ChainedVersion;
import nx.versions.nodes.v01.ChainedVersionData;

public class MultiSyncNetwork implements SynchronizedNetwork{

    /**
     * Target of every forwarded call and of the second synchronization stage.
     */
    private final SynchronizedNetwork decoratedNetwork;
    /**
     * Used only by synchronize, as the network the node is synchronized in first.
     */
    private final SynchronizedNetwork syncHelper;


    @Override
    public List<ChainedVersionData> pullVersionsForNode(Addressable forNode,
            Reference<?> fromVersion, Reference<?> toVersion) {
        return decoratedNetwork.pullVersionsForNode(forNode, fromVersion, toVersion);
    }

    public MultiSyncNetwork(SynchronizedNetwork decoratedNetwork, SynchronizedNetwork syncHelper) {
        this.decoratedNetwork = decoratedNetwork;
        this.syncHelper = syncHelper;
    }

    @Override
    public List<ChainedVersionData> pullVersionsForNode(Addressable forNode,
            ChainedVersionData fromVersion, ChainedVersionData toVersion) {
        return decoratedNetwork.pullVersionsForNode(forNode, fromVersion, toVersion);
    }

    @Override
    public ChainedVersionData getLatestVersionForNode(Addressable node) {
        return decoratedNetwork.getLatestVersionForNode(node);
    }

    @Override
    public ValidationMessage undoVersion(Version<?> version) {
        return decoratedNetwork.undoVersion(version);
    }

    @Override
    public void appendVersion(Addressable node, ChainedVersion version) {
        decoratedNetwork.appendVersion(node, version);
    }

    @Override
    public <GPResult, GPNetwork extends nx.core.Network> GPResult processStatement(
            AbstractNetworkStatement<GPResult, GPNetwork> statement) {
        return decoratedNetwork.processStatement(statement);
    }

    @Override
    public void synchronize(final Reference<?> node, final WhenSynchronized callback) {
        // The second stage is started only from thenDo. If the first stage ends undefined,
        // unauthorized or failed, the caller's callback is told and decoratedNetwork is not
        // synchronized at all.
        NxSync.synchronizeWithCallback(node).in(syncHelper).andThen(new WhenSynchronized() {

            @Override
            public void thenDo(final Object syncedNode, SynchronizationResult result) {
                NxSync.synchronizeWithCallback(node).in(decoratedNetwork).andThen(new WhenSynchronized() {

                    @Override
                    public void thenDo(
                            Object node, SynchronizationResult result) {
                        // Combines the two stages: syncedNode comes from the syncHelper stage,
                        // while result comes from the decoratedNetwork stage, whose own node
                        // argument is not used.
                        callback.thenDo(syncedNode, result);
                    }

                    @Override
                    public void onUndefined(Reference<?> node) {
                        callback.onUndefined(node);
                    }

                    @Override
                    public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
                        callback.onUnauthorized(cause, message);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callback.onFailure(t);
                    }

                });

            }

            @Override
            public void onUndefined(Reference<?> node) {
                callback.onUndefined(node);
            }

            @Override
            public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
                callback.onUnauthorized(cause, message);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    @Override
    public SyncManager getSyncManager() {
        return decoratedNetwork.getSyncManager();
    }

    @Override
    public <GPResult extends Version<?>,GPNetwork extends Network> void processStatement(
            AbstractNetworkStatement<GPResult, GPNetwork> statement,
            CommittedCallback callback) {
        decoratedNetwork.processStatement(statement, callback);
    }

    @Override
    public ValidationMessage undoPossible(Version<?> version) {
        return decoratedNetwork.undoPossible(version);
    }

    @Override
    public boolean hasVersions(Addressable node) {
        return decoratedNetwork.hasVersions(node);
    }

    @Override
    public boolean removeVersion(Version<?> version) {
        return decoratedNetwork.removeVersion(version);
    }

}

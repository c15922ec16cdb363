package nx.sync.internal.syncworker.pull.operations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nx.core.Addressable;
import nx.core.Nx;
import nx.core.domain.InternalNetwork;
import nx.core.statements.IsModifiying;
import nx.core.utils.lighttree.TreeNode;
import nx.persistence.ModifyingStatement;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.internal.InternalSyncUtils;
import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.pull.PullProcess;
import nx.sync.internal.syncworker.pull.PullUtils;
import nx.sync.nodes.v01.VersionedNode;
import nx.sync.utils.SyncUtils;
import nx.versions.NxVersionsExt;
import nx.versions.VersionedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.UndefinedVersionData;

/**
 * Pull response for a resolved node, carrying the node with its version and its child nodes with their versions.
 *
 */
public final class ResolvedNodeResponse extends PullResponse<ResolveNodeOperation> {
    /**
     * Tree of the resolved node and its children, each paired with the version received for it;
     * the root value is the node this response resolves.
     */
    private final TreeNode<VersionedNode> versions;

    public final TreeNode<VersionedNode> getVersions() {
        return versions;
    }

    /**
     * If the node has already been resolved in the sync cache, triggers all callbacks as unchanged.<br>
     * Otherwise injects the resolved nodes into the local network, triggers the primary callback as changed and
     * all secondary callbacks as unchanged, and notifies the process.
     *
     * @param process
     */
    @Override
    public final void apply(PullProcess process) {
        SynchronizationProcess syncProcess = process.getSyncProcess();
        VersionedNetwork clientNetwork = syncProcess.getDependencies().getClientNetwork();

        Addressable resolvedNode = versions.getValue().getNode();

        //  Make resolved versions available to other tasks
        if (syncProcess.getSharedCache() != null) {
            // The shared cache is optional; it receives the versions before the already-resolved
            // check, so other tasks see them even when nothing is injected here.
            syncProcess.getSharedCache().put(versions);
        }

        // A node resolved earlier by another response is not injected again; every callback still
        // fires so waiting requests complete, as unchanged.
        if (syncProcess.getSyncCache().hasBeenResolved(resolvedNode)) {

            assert Nx.test().ifNode(resolvedNode).isDefined().in(clientNetwork);

            PullUtils.triggerPrimaryCallback(this).thenDo(resolvedNode, SynchronizationResult.UNCHANGED);
            PullUtils.triggerSecondaryCallbacks(this).thenDo(resolvedNode, SynchronizationResult.UNCHANGED);
            return;
        }

        assert !syncProcess.getSyncState().hasBeenResolved(resolvedNode) :
                "Resolve response is triggered for node already defined in network.\n" +
                        "  Node: [" + resolvedNode + "]";

        // The root of a resolve response must carry a real version; only child entries may be
        // undefined.
        assert !(versions.getValue().getVersion() instanceof UndefinedVersionData);

        // Injection happens before any callback fires, so callbacks already see the node in the
        // client network.
        List<ModifyingStatement> statements = injectResolvedNodesIntoLocalNetwork(
                versions, syncProcess, clientNetwork);

        //   Trigger primary callback
        PullUtils.triggerPrimaryCallback(this).thenDo(resolvedNode, SynchronizationResult.CHANGED);

        //   Trigger unchanged for all additional callbacks
        PullUtils.triggerSecondaryCallbacks(this).thenDo(resolvedNode, SynchronizationResult.UNCHANGED);

        // Resolve notification gets the committed statements before the synced notification
        // unblocks pending tasks.
        PullUtils.notifyResolved(statements, process);

        //  Unblock pending tasks
        PullUtils.notifySynced(this, process);

        // This holds only if updating the sync cache also marks the node resolved in the sync
        // state.
        assert syncProcess.getSyncState().hasBeenResolved(resolvedNode) :
                "Node is not resolved in network after resolve response processed.\n" +
                        "  Node: [" + resolvedNode + "]";
    }

    /**
     * Injects resolved nodes and their versions into the local network and updates the sync cache.
     *
     * @param versions
     *         : a {@link nx.core.utils.lighttree.TreeNode} object.
     * @param process
     *         : a {@link nx.sync.internal.syncworker.SynchronizationProcess} not null
     * @param clientNetwork
     *         : a {@link nx.versions.VersionedNetwork} object.
     *
     * @return a {@link java.util.List} of ModifyingStatements that have been committed
     */
    public static List<ModifyingStatement> injectResolvedNodesIntoLocalNetwork(
            TreeNode<VersionedNode> versions, SynchronizationProcess process,
            VersionedNetwork clientNetwork) {
        //  Create statements from nodes and versions and but do not commit their operation versions
        List<ModifyingStatement> statements = SyncUtils.convertIntoStatements(versions, clientNetwork);

        // Statements are committed without their operation versions because the received versions
        // are put into the network separately just below.
        List<IsModifiying<InternalNetwork>> noVersionCommitStatements =
                SyncUtils.decorateWithDontCommitVersion(statements);

        //  Put all versions (including version chains) in network
        InternalSyncUtils.putVersionsInNetworkForNewNodes(versions, clientNetwork);

        //  Commit statements without operation versions
        InternalSyncUtils.commitStatements(clientNetwork, noVersionCommitStatements);

        //      Update sync cache with all successfully applied remote node versions
        updateSyncCache(process, versions);

        // Returns the undecorated statements, not the decorated ones that were committed.
        return statements;
    }

    /**
     * Update sync cache and set unsynced and unresolved nodes from server.
     *
     * @param process
     *         : a {@link nx.sync.internal.syncworker.SynchronizationProcess} not null
     * @param treeNode
     *         : a {@link nx.core.utils.lighttree.TreeNode} object.
     * @param appliedVersions
     *         : a {@link java.util.Map} object.
     * @param isChild : whether the tree node is a child of the resolved node.
     */
    private static final void updateSyncCacheInternal(SynchronizationProcess process,
            TreeNode<VersionedNode> treeNode,
            final Map<String, ChainedVersionData> appliedVersions,
            boolean isChild) {
        // Walks the tree depth-first, recording each node URI once per update; appliedVersions is
        // shared across the whole walk.
        Addressable node = treeNode.getValue().getNode();

        ChainedVersionData newVersion = treeNode.getValue().getVersion();

        // A node may appear more than once in the tree. A repeat must carry the same version or an
        // undefined one, and is skipped.
        if (appliedVersions.containsKey(node.getURI())) {

            assert appliedVersions.get(node.getURI()).equals(newVersion) ||
                    NxVersionsExt.isUndefinedVersion(Nx.reference(newVersion));
            //do not apply same node version again.
        } else {
            // Undefined version: the server sent no data for this node. It is marked unresolved
            // only when the client network lacks it, so local data is not flagged.
            if(NxVersionsExt.isUndefinedVersion(Nx.reference(newVersion))) {
                if (!Nx.test().ifNode(node).isDefined().in(process.getDependencies().getClientNetwork())) {
                    process.getSyncCache().setNodeUnresolvedFromServer(node);
                }
            } else {
                // The root always gets its server version recorded; a child keeps its cache entry
                // if it was already resolved.
                if(!isChild || !process.getSyncCache().hasBeenResolved(node)) {
                    process.getSyncCache().setLatestVersionSynchronizedFromServer(node, newVersion);
                }
            }

            appliedVersions.put(node.getURI(), newVersion);
        }

        assert !(treeNode.getValue().getVersion() instanceof UndefinedVersionData)
                || !process.getSyncState().hasBeenResolved(node) :
                "Node should not have been resolved [" + node + "]";

        // Children already resolved are skipped together with their whole subtree.
        for (final TreeNode<VersionedNode> childNode : treeNode.getChildren()) {
            //do not set node synced from server but non resolved if is has been resolved already
            if (!process.getSyncCache().hasBeenResolved(childNode.getValue().getNode())) {
                updateSyncCacheInternal(process, childNode, appliedVersions, true);
            }
        }
    }

    /**
     * <p>updateSyncCache.</p>
     *
     * @param process : a {@link nx.sync.internal.syncworker.SynchronizationProcess} not null
     * @param treeNode : a {@link nx.core.utils.lighttree.TreeNode} object.
     */
    private static final void updateSyncCache(SynchronizationProcess process,
            TreeNode<VersionedNode> treeNode) {
        // The root is passed with isChild false, so its version is always recorded.
        updateSyncCacheInternal(process, treeNode, new HashMap<String, ChainedVersionData>(), false);
    }

    /**
     * <p>Constructor for ResolvedNodeResponse.</p>
     *
     * @param operation : a {@link nx.sync.internal.syncworker.pull.operations.CompressedPullOperation} object.
     * @param versions : a {@link nx.core.utils.lighttree.TreeNode} object.
     */
    public ResolvedNodeResponse(CompressedPullOperation<ResolveNodeOperation> operation,
            TreeNode<VersionedNode> versions) {
        super(operation);
        this.versions = versions;
    }

}

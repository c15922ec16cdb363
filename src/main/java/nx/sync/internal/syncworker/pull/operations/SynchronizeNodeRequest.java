package nx.sync.internal.syncworker.pull.operations;

import nx.core.Nx;
import nx.core.nodes.v01.Reference;
import nx.sync.grammars.WhenSynchronized;
import nx.sync.internal.syncworker.pull.PullProcess;
import nx.versions.VersionedNetwork;

/**
 * Request to synchronize a single node. Determines which pull operation is required for the node.
 *
 */
public class SynchronizeNodeRequest {

    private final Reference<?> nodeId;

    private final WhenSynchronized callback;

    /**
     * <p>Getter for the field <code>nodeId</code>.</p>
     *
     * @return a {@link nx.core.nodes.v01.Reference} object.
     */
    public Reference<?> getNodeId() {
        return nodeId;
    }

    /**
     * <p>Getter for the field <code>callback</code>.</p>
     *
     * @return a {@link nx.sync.grammars.WhenSynchronized} object.
     */
    public WhenSynchronized getCallback() {
        return callback;
    }

    /**
     * <p>determineOperation.</p>
     *
     * @param process : a {@link nx.sync.internal.syncworker.pull.PullProcess} object.
     * @return a {@link nx.sync.internal.syncworker.pull.operations.PullOperation} object.
     */
    public final PullOperation determineOperation(PullProcess process) {

        // Maps the chosen option to a concrete operation. The default branch only catches options
        // added to the enum without a case here.
        PullOperationOption operation = selectPullOperation(process);
        switch (operation) {
            case REQUEST_NEW_VERSION:
                return new RequestNewVersionsOperation(this);
            case RESOLVE_NODE:
                return new ResolveNodeOperation(this);
            default:
                throw new IllegalStateException("Unsupported operation option: [" + operation + "]");
        }
    }

    /*
     * Selects the pull operation from whether the node is defined in the local network, whether it is defined
     * only as a reference and whether it has been resolved.
     */
    private final PullOperationOption selectPullOperation(PullProcess process) {

        assert nodeId != null : "Cannot synchronize reference <null>";
        VersionedNetwork slave = process.getSyncProcess().getDependencies().getClientNetwork();

        /**
         * Test whether a node is defined in local network
         */
        boolean nodeDefinedInLocalNetwork = Nx.test().ifNode(nodeId).isDefined().in(slave);

        /**
         * Test whether a node is defined in local network as reference
         */
        boolean nodeDefinedAsReference = Nx.test().ifNodeId(nodeId.getURI()).isDefinedAsReference().in(slave);

        /**
         * Test whether a node has been resolved
         */
        boolean nodeResolved = process.getSyncProcess().getSyncState().hasBeenResolved(nodeId);

        // The first three branches all request new versions. A node is resolved only when it is
        // not yet resolved and is either a bare reference or not defined at all.
        if (nodeDefinedInLocalNetwork && !nodeDefinedAsReference && nodeResolved) {

            /**
             * Best case: node is defined in local network and has been resolved before
             */

            assert nodeResolved :
                    "Node defined in local network but not resolved.\n" +
                            "  Node: [" + nodeId + "]";

            return PullOperationOption.REQUEST_NEW_VERSION;
        } else if (nodeDefinedInLocalNetwork && !nodeDefinedAsReference) {

            /**
             * The specified node is defined, but not resolved
             */

            return PullOperationOption.REQUEST_NEW_VERSION;
        } else if (!nodeDefinedInLocalNetwork && nodeResolved) {

            //	Node is not defined locally, but has been resolved
            return PullOperationOption.REQUEST_NEW_VERSION;
        } else if (nodeDefinedAsReference) {

            // A node known only as a reference needs resolving unless the sync state says it was
            // resolved already.
            if (!nodeResolved) {

                //	Resolve node virtually
                return PullOperationOption.RESOLVE_NODE;
            }

            /**
             * The node is defined as reference and has been resolved
             */
            return PullOperationOption.REQUEST_NEW_VERSION;
        } else {

            /**
             * Q1 = node is not defined
             */

            /** Q2 = node is not resolved */
            assert !nodeResolved;

            // Neither defined nor resolved: the node must be fetched in full.
            return PullOperationOption.RESOLVE_NODE;
        }
    }

    /**
     * <p>Constructor for SynchronizeNodeRequest.</p>
     *
     * @param nodeId : a {@link nx.core.nodes.v01.Reference} object.
     * @param callback : a {@link nx.sync.grammars.WhenSynchronized} object.
     */
    public SynchronizeNodeRequest(Reference<?> nodeId, WhenSynchronized callback) {
        super();
        this.nodeId = nodeId;
        this.callback = callback;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints the runtime class followed by the node reference, for debugging.
        return this.getClass() + "->" + nodeId;
    }

    /** Instructs the synchronization's pull operation's strategy */
    private enum PullOperationOption {
        /** Request new versions of the node */
        REQUEST_NEW_VERSION,

        /** Resolve the node */
        RESOLVE_NODE,
    }

}

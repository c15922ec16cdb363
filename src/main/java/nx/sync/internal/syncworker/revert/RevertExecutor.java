package nx.sync.internal.syncworker.revert;

import java.util.ArrayList;
import java.util.List;

import nx.core.grammars.network.AbstractNetworkStatement;
import nx.persistence.validationmessages.ValidationMessage;
import nx.persistence.validationmessages.ValidationMessages;
import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.handler.commit.operations.CommitRequest;
import nx.sync.internal.syncworker.revert.operations.ApplicationRequest;
import nx.sync.internal.syncworker.revert.operations.RevertPermanentlyRequest;
import nx.sync.internal.syncworker.revert.operations.RevertTemporarilyRequest;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * The RevertExecutor implements concrete behavior and executes the steps
 * that have been scheduled in the revert state
 *
 */
public final class RevertExecutor {

    private final RevertProcess process;

    private final RevertState state;

    private final RevertLog log;

    private static final boolean ENABLE_LOG = false;

    /**
     * Implements the logic when pull or push errors occur and versions that
     * have been executed in local network need to be reverted before
     * committing them to server
     */
    public final void doRevertedTemporarily() {

        /**
         * 1. Log all requests from the incoming commit cache to be reverted and reapplied
         */

        List<CommitRequest> requestsInCache = process.getSyncProcess().getIncomingCommitCache().pollRequestsToProcess();

        // Requests taken from the incoming commit cache are logged both to revert and to reapply.
        // The apply request keeps its own revert request so the two can be matched later.
        for (CommitRequest onlineCommitted : requestsInCache) {

            ChainedVersionData versionToRevert = onlineCommitted.getCommittedVersion();

            RevertTemporarilyRequest revertRequest = new RevertTemporarilyRequest(versionToRevert, onlineCommitted.getCommitedCallback());

            log.logToRevert(revertRequest);
            log.logToApply(new ApplicationRequest(revertRequest, versionToRevert));
        }

        /**
         * 2. Revert all requests not yet reverted
         */

        List<RevertTemporarilyRequest> requestedFromProcess = state.getToBeRevertedTemporarily();

        // The caller must only invoke this when temporary reverts are pending; the list includes
        // the requests just logged.
        assert requestedFromProcess.size() > 0;

        // The list comes in reverse logging order, so the newest local versions are undone first.
        for (RevertTemporarilyRequest request : requestedFromProcess) {

            ChainedVersionData versionToRevert = request.getVersionToRevert();

            // The result is only checked by assertion; a failed temporary revert is still logged
            // as reverted.
            SynchronizationProcess.RevertResult revertResult = revertVersion(versionToRevert);

            assert revertResult != null;

            log.logReverted(request);

        }

        // Every request is logged reverted, so nothing stays pending.
        assert state.getToBeRevertedTemporarily().size() == 0;

    }

    /**
     * <p>revertVersion.</p>
     *
     * @param versionToRevert : a {@link nx.versions.nodes.v01.ChainedVersionData} object.
     * @return a {@link nx.sync.internal.syncworker.SynchronizationProcess.RevertResult} object.
     */
    private final SynchronizationProcess.RevertResult revertVersion(ChainedVersionData versionToRevert) {
        SynchronizationProcess.RevertResult result = process.getSyncProcess().revertLocalVersionSafe(
                versionToRevert);

        assert result != null : "Version could not be removed from version store.\n" +
                "  Version: [" + versionToRevert + "]";
        return result;
    }

    /**
     * <p>doRevertedPermanently.</p>
     */
    public void doRevertedPermanently() {

        // This list is a copy, so removing entries from the log in the first loop does not disturb
        // the iteration in the second.
        List<RevertPermanentlyRequest> toRevertPermanently = state.getToBeRevertedPermanently();

        assert toRevertPermanently.size() > 0;

        for (RevertPermanentlyRequest request : toRevertPermanently) {

            // All requests leave the log before any revert runs, so a failing revert is not
            // retried.
            log.logPermanentlyReverted(request);

        }

        assert toRevertPermanently.size() > 0;

        for (RevertPermanentlyRequest revertRequest : toRevertPermanently) {

            SynchronizationProcess.RevertResult revertResult = process.getSyncProcess().revertLocalVersion(
                    revertRequest.getVersionToRevert());

            // A null result means the version could not be removed; the callback gets a failure
            // and the next request is handled.
            if (revertResult == null) {
                revertRequest.getCallback().onFailure(new Exception("Version could not be removed from version store.\n" +
                        "  Version: [" + revertRequest.getVersionToRevert()
                        + "]"));
                continue;
            }

            // The revert ran but its validation reports the undo as impossible; this is also
            // reported as a failure, not a success.
            if (ValidationMessages.isImpossible(revertResult.validationMessage())) {
                revertRequest.getCallback().onFailure(
                        new Exception("Version could not be undone locally.\n" +
                                "  Validation error: [" + revertResult.validationMessage().asMessage(revertRequest
                                        .getVersionToRevert().getUndoStatement()) + "]\n"
                                +
                                "  Version to be reverted: " + revertRequest.getVersionToRevert()));
                continue;
            }

            revertRequest.getCallback().onReverted();

        }

    }

    /**
     * Pairs the version produced by reapplying with the request it came from, so the commit cache
     * can be fed after all reapplies.
     */
    private static class ReappliedState {
        /** Indicates the new version of the reapplied version */
        public final ChainedVersionData newVersion;

        public final ApplicationRequest request;

        public ReappliedState(ChainedVersionData newVersion, ApplicationRequest request) {
            super();

            this.newVersion = newVersion;
            this.request = request;
        }

    }

    /**
     * Implements the logic when pull or push errors occurred and versions that
     * have been executed in local network need to be reapplied after committing
     * them to server
     */
    public final void doApply() {
        List<ApplicationRequest> requestsToBeApplied = state.getRequestsToBeApplied();
        assert requestsToBeApplied.size() > 0;

        // Clearing drops the apply request and its revert request from the log before reapplying.
        // A request that fails to reapply is therefore not retried.
        for (ApplicationRequest request : requestsToBeApplied) {
            log.clear(request);
        }

        assert state.getRequestsToBeApplied().size() == 0;

        /**
         * 1. Apply all reverted requests to be applied, dismiss the ones
         * that can't be reapplied
         */

        assert requestsToBeApplied.size() > 0;
        // Copied before iterating so the loop works on its own stable list.
        List<ApplicationRequest> revertedRequests = new ArrayList<ApplicationRequest>(
                requestsToBeApplied);

        List<ReappliedState> reappliedStates = new ArrayList<ReappliedState>(
                requestsToBeApplied.size());

        for (ApplicationRequest request : revertedRequests) {

            ChainedVersionData versionToApply = request.getVersionToApply();

            // Each version is checked against the current client network, which already holds the
            // versions reapplied before it in this loop.
            ValidationMessage check = versionToApply.getDoStatement().isPossible(process.getSyncProcess().getDependencies().getClientNetwork());

            // An impossible version is dropped and reported through onImpossible; it is not logged
            // for commit.
            if (ValidationMessages.isImpossible(check)) {
                /**
                 * CASE 1: Reapplied version has previously not been
                 * committed successfully and immediately causes conflict
                 * during reapplying in local network
                 */

                request.getOriginalRevertRequest().getCallback().onImpossible(
                        versionToApply, check);

            } else {
                /**
                 * Version can be applied in local network
                 */

                ChainedVersionData newVersion = (ChainedVersionData) process.getSyncProcess().getDependencies().getClientNetwork()
                        .processStatement((AbstractNetworkStatement) versionToApply.getDoStatement());

                assert newVersion != null;

                reappliedStates.add(new ReappliedState(newVersion, request));
            }
        }

        /**
         * 2. Log reapplied versions in the incoming commit cache
         */

        for (ReappliedState reappliedState : reappliedStates) {
            // Reapplied versions are queued for commit under the new version while keeping the
            // original callback.
            process.getSyncProcess().getIncomingCommitCache().logApplied(
                    new CommitRequest(reappliedState.newVersion,
                            reappliedState.request.getOriginalRevertRequest().getCallback()));
        }
    }

    /**
     * <p>Constructor for RevertExecutor.</p>
     *
     * @param process : a {@link nx.sync.internal.syncworker.revert.RevertProcess} object.
     */
    public RevertExecutor(RevertProcess process) {
        super();
        this.process = process;
        this.state = process.getState();
        this.log = process.getLog();
    }

}

/*
 * Chooses the next step for a synchronization worker. It reads the live states of the commit,
 * pull, priority pull and revert processes, the batch-send gate and the incoming commits cache,
 * all taken from one SynchronizationProcess. nextOperation checks tiers in a fixed order: wait
 * while any server or cache answer is outstanding, then process received responses, then revert or
 * apply local commits, then schedule and send requests, and finally schedule newly logged commits.
 * A tier is reached only when every earlier one found nothing to do. The assert helpers restate
 * this when assertions are enabled.
 */
package nx.sync.internal.syncworker;

import nx.sync.internal.syncworker.cache.BatchSend;
import nx.sync.internal.syncworker.commit.CommitProcess;
import nx.sync.internal.syncworker.pull.PullProcess;
import nx.sync.internal.syncworker.revert.RevertProcess;

public class OperationSelector {

    public enum Operations {
        WAIT,
        SCHEDULE_COMMITS,
        RELEASE_COMMITS,
        SEND_COMMITS,
        APPLY_COMMITS,
        REVERT_COMMITS,
        REVERT_COMMITS_PERMANENTLY,
        PROCESS_COMMIT_RESPONSES,
        PROCESS_PRIORITY_PULL_RESPONSES,
        SCHEDULE_PRIORITY_PULL_REQUESTS,
        WAIT_FOR_CACHE_FROM_PRIORITY_PULL,
        SEND_PRIORITY_PULL_REQUESTS,
        PROCESS_PULL_RESPONSES,
        SCHEDULE_PULL_REQUESTS,
        WAIT_FOR_CACHE_FROM_PULL,
        SEND_PULL_REQUESTS,
        /** Occurs if there are no operations to do. */
        NOTHING
    }

    private final IncomingCommitsCache incomingCommitsCache;
    private final CommitProcess commit;
    private final PullProcess pull;
    private final RevertProcess revert;
    private final BatchSend batchSend;
    private final PullProcess priorityPull;

    /**
     * Within a tier, priority pull comes before commits, and commits come before ordinary pull.
     * For example, with a commit response waiting to be processed and unsent pull requests, the
     * result is PROCESS_COMMIT_RESPONSES; the pull requests go out on a later call.
     */
    public final Operations nextOperation() {
        // A single outstanding answer blocks everything else, including processing responses that
        // have already arrived, so nothing runs until all of these answers are in.
        if(priorityPull.getState().hasSentAndUnansweredSynchronizationRequests()
                || priorityPull.getState().hasRequestsFromCachePending()
                || commit.getState().hasResponsesFromServerPending()
                || pull.getState().hasSentAndUnansweredSynchronizationRequests()
                || pull.getState().hasRequestsFromCachePending()) {
            assert waitInvariant();
            logWait();
            return Operations.WAIT;
        }

        assert noResponsesFromServerOrCachePending();
        if(priorityPull.getState().hasResponsesToBeProcessed()) {
            assert processingInvariant();
            return Operations.PROCESS_PRIORITY_PULL_RESPONSES;
        }
        if(commit.getState().hasResponsesToBeProcessed()) {
            assert processingInvariant();
            return Operations.PROCESS_COMMIT_RESPONSES;
        }
        if(pull.getState().hasResponsesToBeProcessed()) {
            assert processingInvariant();
            return Operations.PROCESS_PULL_RESPONSES;
        }
        // All server responses are processed now
        assert noResponsesFromServerOrCachePending();
        assert noServerResponsesToBeProcessed();
        // Permanent reverts come before temporary reverts, and both come before re-applying
        // commits.
        if(revert.getState().hasRequestsToBeRevertedPermanently()) {
            return Operations.REVERT_COMMITS_PERMANENTLY;
        }
        if(revert.getState().hasRequestsToBeRevertedTemporarily()) {
            return Operations.REVERT_COMMITS;
        }
        if(revert.getState().hasRequestsToBeApplied()) {
            return Operations.APPLY_COMMITS;
        }

        assert noResponsesFromServerOrCachePending();
        assert noServerResponsesToBeProcessed();
        assert noPendingRevertsOrApplications();
        if(priorityPull.getState().hasUnscheduledSynchronizationRequests()) {
            return Operations.SCHEDULE_PRIORITY_PULL_REQUESTS;
        }
        if(priorityPull.getState().hasUnsentRequests()) {
            return Operations.SEND_PRIORITY_PULL_REQUESTS;
        }
        // A requested release wins over waiting commit sends. The assert states that sends are
        // blocked while a release is requested.
        if(batchSend.hasSendsRequested()) {
            assert batchSend.blockSends();
            return Operations.RELEASE_COMMITS;
        }
        // Commits are sent only while the batch gate does not block sends. When it blocks and no
        // release was requested, selection falls through to the pull requests.
        if(commit.getState().hasRequestsToBeSent() && !batchSend.blockSends()) {
            return Operations.SEND_COMMITS;
        }
        if(pull.getState().hasUnscheduledSynchronizationRequests()) {
            return Operations.SCHEDULE_PULL_REQUESTS;
        }
        if(pull.getState().hasUnsentRequests()) {
            return Operations.SEND_PULL_REQUESTS;
        }
        // Newly logged commits are scheduled only when no other work is left.
        if(incomingCommitsCache.hasUnprocessedRequests()) {
            return Operations.SCHEDULE_COMMITS;
        }
        return Operations.NOTHING;
    }

    /**
     * Both invariant helpers return true, so their asserts never fail.
     */
    private boolean processingInvariant() {
        return true;
    }

    private boolean waitInvariant() {
        return true;
    }

    /**
     * Set this field to true to log to the console.
     * So you can see, what is happening.
     */
    public static boolean ENABLE_LOG = false;

    private void logWait() {
        if(ENABLE_LOG) {
            System.out.println(this+" Operation "+Operations.WAIT+" priority pull:"+priorityPull.getState().hasSentAndUnansweredSynchronizationRequests()+" commit:"+commit.getState().hasResponsesFromServerPending()+" pull:"+pull.getState().hasSentAndUnansweredSynchronizationRequests());
        }
    }

    /**
     * True while local commit work is unfinished: unscheduled incoming commits, commit responses
     * awaited or unprocessed, reverts or applies still to do, or a non-empty log of reverted
     * requests. Unlike nextOperation, it ignores pull and priority pull state.
     */
    public boolean isLocalCommitOperationsPending() {
        return incomingCommitsCache.hasUnprocessedRequests() || commit.getState().hasResponsesFromServerPending() || commit.getState().hasResponsesToBeProcessed()
                || revert.getState().hasRequestsToBeRevertedPermanently()
                || revert.getState().hasRequestsToBeRevertedTemporarily()
                || !revert.getLog().getReverted().isEmpty()
                || revert.getState().hasRequestsToBeApplied();
    }


    private boolean noServerResponsesToBeProcessed() {
        return !commit.getState().hasResponsesToBeProcessed() &&
                !priorityPull.getState().hasResponsesToBeProcessed() &&
                !pull.getState().hasResponsesToBeProcessed();
    }

    private boolean noPendingRevertsOrApplications() {
        return !revert.getState().hasRequestsToBeRevertedPermanently() &&
                !revert.getState().hasRequestsToBeRevertedTemporarily() &&
                !revert.getState().hasRequestsToBeApplied();
    }

    private boolean noResponsesFromServerOrCachePending() {
        return !priorityPull.getState().hasSentAndUnansweredSynchronizationRequests() &&
                !priorityPull.getState().hasRequestsFromCachePending() &&
                !commit.getState().hasResponsesFromServerPending() &&
                !pull.getState().hasSentAndUnansweredSynchronizationRequests() &&
                !pull.getState().hasRequestsFromCachePending();
    }


    /**
     * The sub-processes are fetched once and held in final fields. Each selection reads their
     * current state but always from these same objects.
     */
    public OperationSelector(SynchronizationProcess process) {
        this.commit = process.getCommitProcess();
        this.pull = process.getPullProcess();
        this.priorityPull = process.getPriorityPull();
        this.revert = process.getRevertProcess();
        this.incomingCommitsCache = process.getIncomingCommitCache();
        this.batchSend = process.getBatchSend();
    }
}

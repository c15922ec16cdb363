/*
 * Drives synchronization of a client versioned network with a server as a step-by-step state
 * machine. Each entry point (a client commit, a client pull request, a server commit response)
 * records its input in the incoming commit cache or in the commit or pull log, then calls tick().
 * tick() asks the OperationSelector for the next operation, runs it on the commit, revert, pull or
 * priority-pull executor, notifies SyncMonitor listeners and goes on until WAIT or NOTHING comes
 * up. BatchSend decides whether commits are released through sendToServer() batches. The
 * constructor hands this instance to every sub-process, so they share its caches, client network
 * and message sender.
 */
package nx.sync.internal.syncworker;

import java.util.Arrays;
import java.util.List;

import nx.core.Network;
import nx.core.Nx;
import nx.core.domain.Version;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.nodes.v01.Reference;
import nx.persistence.UndoableVersion;
import nx.persistence.validationmessages.ValidationMessage;
import nx.persistence.validationmessages.ValidationMessages;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.cached.CachedConnection;
import nx.sync.connections.LocalNetworkConnection;
import nx.sync.grammars.CommittedCallback;
import nx.sync.internal.syncworker.cache.BatchSend;
import nx.sync.internal.syncworker.cache.MessageSender;
import nx.sync.internal.syncworker.cache.SharedSyncCache;
import nx.sync.internal.syncworker.cache.SyncCache;
import nx.sync.internal.syncworker.commit.CommitProcess;
import nx.sync.internal.syncworker.handler.commit.operations.CommitRequest;
import nx.sync.internal.syncworker.handler.commit.operations.CommitResponse;
import nx.sync.internal.syncworker.pull.PullProcess;
import nx.sync.internal.syncworker.pull.operations.SynchronizeNodeRequest;
import nx.sync.internal.syncworker.revert.RevertProcess;
import nx.sync.utils.SyncUtils;
import nx.versions.VersionedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;

public final class SynchronizationProcess {

    private static final boolean ENABLE_LOG = false;

    private final SynchronizationProcessExternalDependencies dependencies;
    private final CommitProcess commit;
    private final PullProcess pull;
    private final RevertProcess revert;
    /**
     * A second PullProcess, separate from pull, that receiveFromCommitProcess() feeds so that
     * pulls raised while committing keep their own log apart from client pulls.
     */
    private final PullProcess priorityPull;
    /**
     * Buffers commit requests pushed by the client until a SCHEDULE_COMMITS step moves them into
     * the commit log.
     */
    private final IncomingCommitsCache incomingCommitCache;

    private final SyncCache cache;

    /**
     * The only field assigned after construction: getSharedCache() returns null until
     * setSharedCache() has been called.
     */
    private SharedSyncCache sharedCache;

    private final SyncMonitor monitor;

    private final BatchSend batchSend;

    private final SyncState syncState;

    /**
     * Chooses every step that tick() and isActive() act on, reading the state of the sub-processes
     * through this instance.
     */
    private final OperationSelector operationSelector;


    /**
     * Passes the flag to BatchSend; while it is off, sendToServer() calls its callback at once and
     * sends nothing.
     */
    public void setCached(boolean cached) {
        batchSend.setCached(cached);
    }

    /**
     * Flushes commits in cached mode: the first tick() schedules waiting commits, a send request
     * is registered with BatchSend, and the second tick() starts the batch. When the batch
     * completes, there are three cases. If local commit operations are still pending, a one-shot
     * listener on the five commit-related operations waits until none are, then calls
     * sendToServer() again. If requests are still waiting to be sent, it sends again at once.
     * Otherwise the caller's callback runs. In cached mode, complete therefore runs only after a
     * pass that leaves no commit work behind.
     */
    public final void sendToServer(BatchSend.BatchSendComplete complete) {
        if (!batchSend.isCached()) {
            complete.onCompleted();
            return;
        }

        tick(); // trigger sending of commits in cache

        batchSend.requestSend(new BatchSend.BatchSendRequest(
                new BatchSend.BatchSendComplete() {
                    @Override
                    public void onCompleted() {
                        if (operationSelector.isLocalCommitOperationsPending()) {
                            monitor.addOperationListener(
                                    Arrays.asList(
                                            OperationSelector.Operations.PROCESS_COMMIT_RESPONSES,
                                            OperationSelector.Operations.REVERT_COMMITS_PERMANENTLY,
                                            OperationSelector.Operations.REVERT_COMMITS,
                                            OperationSelector.Operations.APPLY_COMMITS,
                                            OperationSelector.Operations.SCHEDULE_COMMITS),
                                    new SyncMonitor.SyncOperationListener() {
                                        @Override
                                        public void onAfterOperation() {
                                            if (!operationSelector
                                                    .isLocalCommitOperationsPending()) {
                                                // Removing the listener before recursing stops it
                                                // from firing on later operations and lets the new
                                                // sendToServer() call register its own.
                                                monitor.removeOperationListener(this);
                                                sendToServer(complete);
                                            }
                                        }
                                    });
                        } else if (commit.getState().hasRequestsToBeSent()) {
                            // Requests applied again during the send wait unsent, and no
                            // operation that the listener watches is left to come: send again.
                            sendToServer(complete);
                        } else {
                            complete.onCompleted();
                        }
                    }
                }));
        tick(); // start batch sending
    }

    /**
     * Runs the operation chosen by the selector and then calls itself again, so one call drains
     * all work that is ready. Listeners are triggered after each executor call and before the next
     * operation is chosen, so they see the state left by that step. Recursion depth grows with the
     * number of steps run in a row.
     */
    public final void tick() {
        OperationSelector.Operations operation = this.operationSelector.nextOperation();
        switch (operation) {
            // Returns without notifying listeners; a later client or server input calls tick()
            // again.
            case WAIT:
                break;

            case SCHEDULE_COMMITS:
                scheduleCommitsFromCache();
                this.monitor.triggerListenersAfterOperation(operation);
                this.tick();
                break;

            // Sends repeatedly while the selector keeps choosing RELEASE_COMMITS. Each send is
            // wrapped in notifySendStarted/notifySendComplete so BatchSend sees every batch.
            // Unlike the other cases, no operation listener is triggered here.
            case RELEASE_COMMITS:
                do {
                    this.batchSend.notifySendStarted();
                    this.commit.getExecutor().doSent();
                    this.batchSend.notifySendComplete();
                } while (operationSelector.nextOperation() == OperationSelector.Operations.RELEASE_COMMITS);
                this.tick();
                break;

            // Same executor call as RELEASE_COMMITS, but without BatchSend notifications and with
            // listeners triggered.
            case SEND_COMMITS:
                this.commit.getExecutor().doSent();
                this.monitor.triggerListenersAfterOperation(operation);
                this.tick();
                break;


            case APPLY_COMMITS:
                this.revert.getExecutor().doApply();
                this.monitor.triggerListenersAfterOperation(operation);
                this.tick();
                break;

            case REVERT_COMMITS:
                this.revert.getExecutor().doRevertedTemporarily();
                this.monitor.triggerListenersAfterOperation(operation);
                this.tick();
                break;
            case REVERT_COMMITS_PERMANENTLY:
                this.revert.getExecutor().doRevertedPermanently();
                this.monitor.triggerListenersAfterOperation(operation);
                this.tick();
                break;
            // Continues asynchronously: the listeners and the next tick() run from onSuccess, so
            // this case does not recurse by itself. A failure is rethrown unchecked from inside
            // the callback.
            case PROCESS_COMMIT_RESPONSES:
                this.commit.getExecutor().doProcessResponses(
                        new CommitResponse.WhenApplied() {
                            @Override
                            public void onSuccess() {
                                SynchronizationProcess.this.monitor
                                        .triggerListenersAfterOperation(operation);
                                tick();
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                throw new RuntimeException(t);
                            }
                        });
                break;

            case PROCESS_PRIORITY_PULL_RESPONSES:
                this.priorityPull.getExecutor().doProcessResponsesFromServer();
                this.monitor.triggerListenersAfterOperation(operation);
                this.tick();
                break;
            case SCHEDULE_PRIORITY_PULL_REQUESTS:
                this.priorityPull.getExecutor().doScheduleResolveFromCacheOrServer();
                this.monitor.triggerListenersAfterOperation(operation);
                this.tick();
                break;
            case SEND_PRIORITY_PULL_REQUESTS:
                this.priorityPull.getExecutor().doSentToServer();
                this.monitor.triggerListenersAfterOperation(operation);
                this.tick();
                break;

            case PROCESS_PULL_RESPONSES:
                this.pull.getExecutor().doProcessResponsesFromServer();
                this.monitor.triggerListenersAfterOperation(operation);
                this.tick();
                break;
            case SCHEDULE_PULL_REQUESTS:
                this.pull.getExecutor().doScheduleResolveFromCacheOrServer();
                this.monitor.triggerListenersAfterOperation(operation);
                this.tick();
                break;
            case SEND_PULL_REQUESTS:
                this.pull.getExecutor().doSentToServer();
                this.monitor.triggerListenersAfterOperation(operation);
                this.tick();
                break;
            // Ends the chain: BatchSend learns that nothing is left to send, and the monitor
            // reports that sync is complete.
            case NOTHING:
                batchSend.notifyNothingToBeSent();
                monitor.notifySyncComplete();
                break;
            // Fails fast if the selector returns an operation that has no case here.
            default:
                throw new IllegalStateException("Unhandled operation: " + operation);
        }
    }


    /**
     * Only queries the selector and runs nothing; it returns true for WAIT as well, since WAIT is
     * not NOTHING.
     */
    public final boolean isActive() {
        return this.operationSelector.nextOperation() != OperationSelector.Operations.NOTHING;
    }

    /**
     * Logs each polled request for sending in poll order; an empty poll logs nothing.
     */
    private final void scheduleCommitsFromCache() {
        List<CommitRequest> requestsToProcess = this.incomingCommitCache.pollRequestsToProcess();
        for (CommitRequest request : requestsToProcess) {
            this.getCommitProcess().getLog().logToBeSend(request);
        }
    }


    /**
     * Client pull requests go into the normal pull log and are picked up by the tick() that
     * follows.
     */
    public final void receiveFromClient(SynchronizeNodeRequest request) {
        this.getPullProcess().getLog().logNewSynchronizationRequest(request);
        this.tick();
    }

    /**
     * Requests raised by the commit process go into the priority pull's log rather than the client
     * pull log.
     */
    public final void receiveFromCommitProcess(SynchronizeNodeRequest request) {
        this.getPriorityPull().getLog().logNewSynchronizationRequest(request);

        // No tick() here!
        // The event was triggered by commit tick and so it continues executing.
    }

    /**
     * Wraps the caller's callback so every outcome first updates the sync notifier (synchronized
     * on success; conflicted on failure, unauthorized or impossible) and then forwards the result.
     * The node reference is taken from the do statement's hook before the request is queued, and
     * tick() then lets the selector schedule it.
     */
    public final void receiveFromClient(Version<?> version, CommittedCallback committedCallback) {
        Reference<?> node = Nx.reference(
                ((ChainedVersionData) version).getDoStatement().getHook());
        getIncomingCommitCache().logApplied(new CommitRequest((ChainedVersionData) version, new CommittedCallback() {
            @Override
            public void onSuccessfullyCommitted(ChainedVersionData localVersion,
                                                Reference<ChainedVersionData> serverVersion) {
                monitor.getSyncNotifiyer().nodeSynchronized(node);
                committedCallback.onSuccessfullyCommitted(localVersion, serverVersion);
            }

            @Override
            public void onFailure(Throwable t) {
                monitor.getSyncNotifiyer().nodeConflicted(node);
                committedCallback.onFailure(t);
            }

            @Override
            public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
                monitor.getSyncNotifiyer().nodeConflicted(node);
                committedCallback.onUnauthorized(cause, message);
            }

            @Override
            public void onImpossible(ChainedVersionData impossibleVersion, ValidationMessage message) {
                // The conflicted node here comes from the impossible version's hook, which need
                // not be the node of the pushed version.
                monitor.getSyncNotifiyer().nodeConflicted(Nx.reference(impossibleVersion.getHook()));
                committedCallback.onImpossible(impossibleVersion, message);
            }
        }));

        this.tick();
    }

    /**
     * The response is only logged; the selector decides in tick() when it is processed.
     */
    public final void receiveFromServer(CommitResponse response) {
        this.getCommitProcess().getLog().logReceivedFromServer(response);
        this.tick();
    }

    public final SyncCache getSyncCache() {
        return cache;
    }

    public final SharedSyncCache getSharedCache() {
        return sharedCache;
    }

    public final CommitProcess getCommitProcess() {
        return commit;
    }

    public final PullProcess getPullProcess() {
        return pull;
    }

    public final RevertProcess getRevertProcess() {
        return revert;
    }

    public final PullProcess getPriorityPull() {
        return priorityPull;
    }

    public final SynchronizationProcessExternalDependencies getDependencies() {
        return dependencies;
    }

    public final SyncMonitor getMonitor() {
        return monitor;
    }

    public final SyncState getSyncState() {
        return syncState;
    }

    public BatchSend getBatchSend() {
        return batchSend;
    }

    public final IncomingCommitsCache getIncomingCommitCache() {
        return incomingCommitCache;
    }

    /**
     * Outcome of undoing a local version: the undo statement's validation message, and the version
     * the undo produced (null when the undo was judged impossible).
     */
    public interface RevertResult {
        ValidationMessage validationMessage();

        Version<?> newVersion();
    }

    /**
     * Checks, only when assertions are enabled, that the version is the newest one for its node.
     * The message names the node, the version to revert and the newest version.
     */
    public final RevertResult revertLocalVersionSafe(ChainedVersionData version) {
        VersionedNetwork slave = this.getDependencies().getClientNetwork();
        assert slave.getLatestVersionForNode(version.getHook()).getURI()
                .equals(version.getURI()) : "Only the last version for a node should be reverted."
                + "\n  Node: [" + version.getHook() + "]\n"
                + "  Version to be reverted: [" + version.getURI() + "]\n"
                + "  Last version in network: [" + slave.getLatestVersionForNode(version.getHook())
                .getURI() + "]";
        return this.revertLocalVersion(version);
    }

    /**
     * Applies the version's undo statement, wrapped by decorateWithDontCommitVersion, only when
     * isPossible does not report it impossible. It then removes the original version whether or
     * not the undo ran. Example: an impossible undo followed by a successful removal yields a
     * result with that impossible message and a null newVersion. If removal fails, null is
     * returned even though the undo may already have been applied.
     */
    public final RevertResult revertLocalVersion(ChainedVersionData version) {
        AbstractNetworkStatement<UndoableVersion, Network> undoStatement = SyncUtils
                .decorateWithDontCommitVersion(version.getUndoStatement());

        VersionedNetwork slave = this.getDependencies().getClientNetwork();

        // Possibility is checked on the undecorated undo statement, while the decorated one is the
        // one processed.
        ValidationMessage check = version.getUndoStatement().isPossible(slave);
        final Version<?> newVersion;
        if (!ValidationMessages.isImpossible(check)) {
            newVersion = (Version<?>) slave.processStatement(undoStatement);
        } else {
            newVersion = null;
        }

        boolean removed = slave.removeVersion((Version<?>) version);
        if (!removed)
            return null;

        return new RevertResult() {
            @Override
            public ValidationMessage validationMessage() {
                return check;
            }

            @Override
            public Version<?> newVersion() {
                return newVersion;
            }
        };
    }


    /**
     * Field order matters because this escapes during construction. The caches and dependencies
     * (whose MessageSender also gets this) exist before the sub-processes are built, but
     * batchSend, operationSelector, monitor and syncState are still null while those constructors
     * run.
     */
    public SynchronizationProcess(VersionedNetwork slave, LocalNetworkConnection master,
                                  CachedConnection cachedConnection) {
        this.cache = new SyncCache(slave);
        this.incomingCommitCache = new IncomingCommitsCache();
        this.dependencies = new SynchronizationProcessExternalDependencies(slave,
                new MessageSender(master, cachedConnection, this));
        this.commit = new CommitProcess(this);
        this.pull = new PullProcess(this);
        this.revert = new RevertProcess(this);
        this.priorityPull = new PullProcess(this);

        this.batchSend = new BatchSend();
        this.operationSelector = new OperationSelector(this);
        this.monitor = new SyncMonitor();
        this.syncState = new SyncState(this);
    }

    public void setSharedCache(SharedSyncCache cache) {
        sharedCache = cache;
    }
}

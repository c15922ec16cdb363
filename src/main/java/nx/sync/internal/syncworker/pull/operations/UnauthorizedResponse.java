package nx.sync.internal.syncworker.pull.operations;

import nx.sync.InvalidAuthorizationCause;
import nx.sync.internal.syncworker.pull.PullProcess;
import nx.sync.internal.syncworker.pull.PullUtils;

/**
 * UnauthorizedResponse represents a server response that the client isn't authorized to pull or push a certain set of
 * versions. Which set exactly is determined by operation that must be passed to initialize a PullResponse object. The
 * CompressedPullOperation might be of any type.
 * When applying an UnauthorizedResponse the triggered callbacks will call
 * {@link nx.sync.grammars.WhenSynchronized#onUnauthorized(InvalidAuthorizationCause, String)}.
 *
 */
public class UnauthorizedResponse<GPullOperation extends PullOperation> extends PullResponse<GPullOperation> {

    private final InvalidAuthorizationCause cause;

    private final String message;

    /**
     * Trigger onUnauthorized callbacks for each pull operation, then notify the process
     * that the operation has conflicted and has been synced.
     *
     * @param process
     */
    @Override
    public final void apply(PullProcess process) {
        // Every callback merged into this compressed operation gets the same cause and message.
        PullUtils.triggerPrimaryCallback(this).onUnauthorized(cause, message);
        PullUtils.triggerSecondaryCallbacks(this).onUnauthorized(cause, message);
        // The conflict is reported before synced, so waiting tasks are released only after it has
        // been recorded.
        PullUtils.notifyConflicted(this, process);
        PullUtils.notifySynced(this, process);
    }

    /**
     * <p>Constructor for UnauthorizedResponse.</p>
     *
     * @param operations : a {@link nx.sync.internal.syncworker.pull.operations.CompressedPullOperation} object.
     * @param cause : a {@link nx.sync.InvalidAuthorizationCause} object.
     * @param message a {@link java.lang.String} object.
     */
    public UnauthorizedResponse(CompressedPullOperation<GPullOperation> operations,
            InvalidAuthorizationCause cause, String message) {
        super(operations);
        this.cause = cause;
        this.message = message;
    }

}

/*
 * Records revert bookkeeping in four lists: temporary reverts requested, those already reverted,
 * permanent reverts pending, and versions to reapply. Changes go only through the log methods and
 * clear, whose assertions keep the lists consistent, while RevertState reads them through
 * read-only views. A temporary request stays in toRevert after it has been reverted. It leaves
 * both lists only when clear retires it together with its application request.
 */
package nx.sync.internal.syncworker.revert;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import nx.sync.internal.syncworker.HasStateString;
import nx.sync.internal.syncworker.SyncProcessUtils;
import nx.sync.internal.syncworker.revert.operations.ApplicationRequest;
import nx.sync.internal.syncworker.revert.operations.RevertPermanentlyRequest;
import nx.sync.internal.syncworker.revert.operations.RevertTemporarilyRequest;

public final class RevertLog implements HasStateString {

    /** {@inheritDoc} */
    @Override
    public String stateString() {
        // Only the temporary requests and the application requests are printed; the permanent and
        // reverted lists are not part of this string.
        return SyncProcessUtils.stateString(toRevert, "toRevert") + "\n" +
                SyncProcessUtils.stateString(toApply, "toApply");
    }

    // --- state view methods

    public List<RevertTemporarilyRequest> getToRevert() {
        // Each getter returns a read-only wrapper, so callers cannot add or remove entries except
        // through the methods below.
        return Collections.unmodifiableList(toRevert);
    }

    public List<RevertPermanentlyRequest> getToRevertPermanently() {
        return Collections.unmodifiableList(toRevertPermanently);
    }

    public List<RevertTemporarilyRequest> getReverted() {
        return Collections.unmodifiableList(reverted);
    }

    public List<ApplicationRequest> getToApply() {
        return Collections.unmodifiableList(toApply);
    }

    // --- state modification methods

    public final void logToRevert(RevertTemporarilyRequest revertRequest) {
        assert !toRevert.contains(revertRequest);
        toRevert.add(revertRequest);
    }

    public final void logToRevertPermanently(RevertPermanentlyRequest pullPushRevert) {
        assert !toRevertPermanently.contains(pullPushRevert);

        // A request moved to permanent revert is withdrawn from the temporary lists, so
        // RevertState stops reporting it as pending temporary work.
        if (toRevert.contains(pullPushRevert)) {
            toRevert.remove(pullPushRevert);
        }
        if (reverted.contains(pullPushRevert)) {
            reverted.remove(pullPushRevert);
        }

        toRevertPermanently.add(pullPushRevert);
    }

    public final void logToApply(ApplicationRequest toApply) {
        assert !this.toApply.contains(toApply);
        this.toApply.add(toApply);
    }

    public final void logReverted(RevertTemporarilyRequest revertRequest) {
        // The request is added to reverted without leaving toRevert, because RevertState takes
        // toRevert minus reverted as the pending work and clear expects the request in both lists.
        assert this.toRevert.contains(revertRequest);
        reverted.add(revertRequest);
    }

    /**
     * Removing the entry is the only record that the permanent revert has been handled.
     */
    public final void logPermanentlyReverted(RevertPermanentlyRequest pullPushRevert) {
        assert this.toRevertPermanently.contains(pullPushRevert);
        this.toRevertPermanently.remove(pullPushRevert);
    }

    /**
     * Closes a whole temporary revert cycle by dropping the application request and its original
     * revert request from all three lists. The asserts require all three entries to be present
     * beforehand.
     */
    public final void clear(ApplicationRequest applicationRequest) {
        assert toApply.contains(applicationRequest);

        assert toRevert.contains(applicationRequest.getOriginalRevertRequest());
        assert reverted.contains(applicationRequest.getOriginalRevertRequest());

        toApply.remove(applicationRequest);

        toRevert.remove(applicationRequest.getOriginalRevertRequest());
        reverted.remove(applicationRequest.getOriginalRevertRequest());

        assert !toApply.contains(applicationRequest);

        assert !toRevert.contains(applicationRequest.getOriginalRevertRequest());
        assert !reverted.contains(applicationRequest.getOriginalRevertRequest());
    }

    // --- state variables

    /** All kind of pull and push failures may result in a need to revert back local versions */
    private final List<RevertTemporarilyRequest> toRevert = new LinkedList<RevertTemporarilyRequest>();

    /**
     * Pull conflicts may result in no other choice but to revert local versions
     * permanently
     */
    private final List<RevertPermanentlyRequest> toRevertPermanently = new LinkedList<RevertPermanentlyRequest>();

    /**
     * Subset of toRevert holding the requests whose version has already been undone locally, in
     * the order they were logged.
     */
    private final List<RevertTemporarilyRequest> reverted = new LinkedList<RevertTemporarilyRequest>();

    /**
     * Requests to redo reverted versions. When clear runs, each one's original revert request must
     * be in both toRevert and reverted.
     */
    private final List<ApplicationRequest> toApply = new LinkedList<ApplicationRequest>();

}

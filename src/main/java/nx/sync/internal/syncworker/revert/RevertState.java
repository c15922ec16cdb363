/*
 * Derives the pending revert work from a RevertLog without changing it, rebuilding the lists on
 * every call. Pending temporary reverts are toRevert minus reverted, and pending permanent reverts
 * come straight from the log. Both lists are passed through MxroGWTUtils.flip. Application
 * requests are returned in the same flipped order as the reverted requests, or not at all until
 * every reverted request has one. getMetaState reports ACTION_REQUIRED while any of the three
 * lists is non-empty.
 */
package nx.sync.internal.syncworker.revert;

import java.util.ArrayList;
import java.util.List;

import mx.gwtutils.MxroGWTUtils;

import nx.sync.internal.syncworker.ProcessState;
import nx.sync.internal.syncworker.revert.operations.ApplicationRequest;
import nx.sync.internal.syncworker.revert.operations.RevertPermanentlyRequest;
import nx.sync.internal.syncworker.revert.operations.RevertTemporarilyRequest;

/**
 * The RevertState analyzes the current sync process state and returns
 * recommended revert operations
 *
 */
public final class RevertState implements ProcessState {

    /** {@inheritDoc} */
    @Override
    public MetaState getMetaState() {

        // Each check rebuilds its list from the log, so the result always reflects the log's
        // current contents.
        if (hasRequestsToBeRevertedTemporarily() ||
                hasRequestsToBeRevertedPermanently() ||
                hasRequestsToBeApplied()) {
            return MetaState.ACTION_REQUIRED;
        } else {
            return MetaState.SATISFIED;
        }

    }

    // ---- state view methods

    public final List<RevertTemporarilyRequest> getToBeRevertedTemporarily() {
        List<RevertTemporarilyRequest> toRevert = log.getToRevert();
        List<RevertTemporarilyRequest> reverted = log.getReverted();

        List<RevertTemporarilyRequest> notYetReverted = new ArrayList<RevertTemporarilyRequest>(toRevert.size());
        notYetReverted.addAll(toRevert);
        // removeAll matches by equals. Example: toRevert [a, b, c] and reverted [a] leave [b, c].
        notYetReverted.removeAll(reverted);

        return MxroGWTUtils.flip(notYetReverted);

    }

    public final boolean hasRequestsToBeRevertedTemporarily() {
        if (getToBeRevertedTemporarily().size() > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasRequestsToBeRevertedPermanently() {
        if (getToBeRevertedPermanently().size() > 0) {
            return true;
        }
        return false;
    }

    public final List<RevertPermanentlyRequest> getToBeRevertedPermanently() {
        return MxroGWTUtils.flip(log.getToRevertPermanently());
    }

    public final List<ApplicationRequest> getRequestsToBeApplied() {
        List<ApplicationRequest> toApply = log.getToApply();

        return sortByOrderInWhichReverted(toApply);
    }

    /**
     * Walks the reverted requests and picks, for each, the application request whose original is
     * that same object. Application requests whose original is not in reverted are dropped.
     */
    private final List<ApplicationRequest> sortByOrderInWhichReverted(List<ApplicationRequest> applicationRequests) {

        List<ApplicationRequest> ordered = new ArrayList<ApplicationRequest>(applicationRequests.size());

        List<RevertTemporarilyRequest> reverted = MxroGWTUtils.flip(log.getReverted());

        for (RevertTemporarilyRequest originalRequest : reverted) {
            boolean hasFound = false;
            for (ApplicationRequest applicationRequest : applicationRequests) {
                // Identity comparison: a matching request that is equal but a different instance
                // is not found.
                if (applicationRequest.getOriginalRevertRequest() == originalRequest) {
                    ordered.add(applicationRequest);
                    hasFound = true;
                    break;
                }
            }
            if (!hasFound) {
                // One missing match empties the whole result. For example, reverted [r1, r2] with
                // only r1's request logged yields [], so hasRequestsToBeApplied stays false until
                // r2's request is also logged.
                return new ArrayList<>(0);
            }
        }

        return ordered;
    }

    public final boolean hasRequestsToBeApplied() {
        if (getRequestsToBeApplied().size() > 0) {
            return true;
        }
        return false;
    }

    // ---- state variables

    private final RevertLog log;

    /**
     * <p>Constructor for RevertState.</p>
     *
     * @param log a {@link nx.sync.internal.syncworker.revert.RevertLog} object.
     */
    public RevertState(RevertLog log) {
        super();

        this.log = log;
    }

}

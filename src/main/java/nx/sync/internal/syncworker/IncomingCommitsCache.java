/*
 * Collects logged commit requests in arrival order until a caller takes them all at once, which
 * leaves the cache empty.
 */
package nx.sync.internal.syncworker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import nx.sync.internal.syncworker.handler.commit.operations.CommitRequest;

public final class IncomingCommitsCache {

    public boolean hasUnprocessedRequests() {
        if (this.applied.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Copies and then clears. The returned list therefore belongs to the caller, and later
     * logApplied calls never change it.
     */
    public List<CommitRequest> pollRequestsToProcess() {
        List<CommitRequest> polled = new ArrayList<CommitRequest>(this.applied);
        this.applied.clear();
        return polled;
    }

    public void logApplied(CommitRequest request) {
        this.applied.add(request);
    }

    private final List<CommitRequest> applied = new LinkedList<>();

}

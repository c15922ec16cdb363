/*
 * Tracks send requests through two FIFO queues: requestSend appends to the unsent queue,
 * notifySendStarted moves the oldest unsent request to the pending queue, and notifySendComplete
 * completes the oldest pending one through its callback. notifyNothingToBeSent completes every
 * pending request at once. Callers must pair each started send with a completion, since
 * completions are matched only by queue order.
 */
package nx.sync.internal.syncworker.cache;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BatchSend {

    /**
     * Returned by both isCached and blockSends, so setting it to true makes blockSends report that
     * sends are blocked.
     */
    private boolean cached = false;
    /**
     * Global switch shared by all instances; when true, notifySendComplete prints each completed
     * callback to standard output.
     */
    public static boolean ENABLE_LOG = false;

    public static interface BatchSendComplete {
        public void onCompleted();
    }

    public static class BatchSendRequest {

        public BatchSendRequest(BatchSendComplete callback) {
            super();
            this.callback = callback;
        }

        public final BatchSendComplete callback;

    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public boolean hasSendsRequested() {
        if (unsentRequests.size() > 0) {
            return true;
        }
        return false;
    }

    public boolean blockSends() {
        return cached;
    }

    public void requestSend(BatchSendRequest request) {
        unsentRequests.add(request);
    }

    /**
     * Copies and clears the pending queue before running callbacks, so a callback that requests or
     * starts a new send works on an empty queue and is not completed in this pass.
     */
    public void notifyNothingToBeSent() {
        final List<BatchSendRequest> selectedRequest = new ArrayList<BatchSendRequest>(pendingRequests);
        pendingRequests.clear();
        for (final BatchSendRequest req : selectedRequest) {
            req.callback.onCompleted();
        }
    }

    /**
     * Requires at least one unsent request; with assertions off, an empty queue makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public void notifySendStarted() {
        assert unsentRequests.size() > 0;
        final BatchSendRequest sendingRequest = unsentRequests.get(0);
        unsentRequests.remove(0);
        pendingRequests.add(sendingRequest);
    }

    /**
     * Does nothing when no send is pending, so an extra completion is ignored rather than failing.
     */
    public void notifySendComplete() {
        if (pendingRequests.size() > 0) {
            final BatchSendRequest batchSendRequest = pendingRequests.get(0);
            assert !unsentRequests.contains(batchSendRequest);
            pendingRequests.remove(0);
            if (ENABLE_LOG) {
                System.out.println(this + " Notify send complete " + batchSendRequest.callback);
            }
            batchSendRequest.callback.onCompleted();
        }
    }

    private final List<BatchSendRequest> unsentRequests = new LinkedList<BatchSendRequest>();

    private final List<BatchSendRequest> pendingRequests = new LinkedList<BatchSendRequest>();

}

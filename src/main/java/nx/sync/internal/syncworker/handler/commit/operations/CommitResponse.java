package nx.sync.internal.syncworker.handler.commit.operations;

import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * The server's answer to a commit request; applying it carries out what the answer asks of the
 * client and then tells the WhenApplied.
 */
public abstract class CommitResponse implements CommitOperation {

	public interface WhenApplied {
		void onSuccess();

		void onFailure(Throwable t);
	}

	private final CommitRequest request;

	public CommitResponse(final CommitRequest request) {
		this.request = request;
	}

	public CommitRequest getRequest() {
		return request;
	}

	@Override
	public ChainedVersionData getCommittedVersion() {
		return request.getCommittedVersion();
	}

	/**
	 * Implementations call callback.onSuccess once the response is taken in; the ones here do so
	 * straight away, without waiting for any revert or pull they have started.
	 */
	public abstract void apply(SynchronizationProcess process, WhenApplied callback);

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getCommittedVersion() + ")";
	}
}

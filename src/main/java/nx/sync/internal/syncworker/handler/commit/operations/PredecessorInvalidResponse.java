package nx.sync.internal.syncworker.handler.commit.operations;

/**
 * The server does not know the version the commit builds on: handled as an
 * UndoAndPullVersionsResponse, so the version is committed again on top of the pulled versions.
 */
public class PredecessorInvalidResponse extends UndoAndPullVersionsResponse {

	/**
	 * No behaviour of its own; it only keeps this answer apart from the other.
	 */
	public PredecessorInvalidResponse(final CommitRequest request) {
		super(request);
	}
}

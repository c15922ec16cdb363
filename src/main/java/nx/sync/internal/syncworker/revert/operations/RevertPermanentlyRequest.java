/*
 * Adds the callback told once the permanent revert is done or has failed; equality still comes
 * from the version alone, and the tests pass a null callback.
 */
package nx.sync.internal.syncworker.revert.operations;

import nx.versions.nodes.v01.ChainedVersionData;

/**
 * Reverts a local version for good.
 */
public class RevertPermanentlyRequest extends RevertRequest {

	public interface WhenPermanentlyReverted {
		void onReverted();

		void onFailure(Throwable t);
	}

	private final WhenPermanentlyReverted callback;

	public RevertPermanentlyRequest(final ChainedVersionData versionToRevert, final WhenPermanentlyReverted callback) {
		super(versionToRevert);
		this.callback = callback;
	}

	public WhenPermanentlyReverted getCallback() {
		return callback;
	}
}

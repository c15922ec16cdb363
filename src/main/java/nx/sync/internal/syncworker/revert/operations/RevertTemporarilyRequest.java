package nx.sync.internal.syncworker.revert.operations;

import nx.sync.grammars.CommittedCallback;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * Reverts a local version until it is applied again; the callback goes with the version.
 */
public class RevertTemporarilyRequest extends RevertRequest {

	private final CommittedCallback callback;

	/**
	 * The commit callback stays with the version for as long as it is reverted.
	 */
	public RevertTemporarilyRequest(final ChainedVersionData versionToRevert, final CommittedCallback callback) {
		super(versionToRevert);
		this.callback = callback;
	}

	public CommittedCallback getCallback() {
		return callback;
	}
}

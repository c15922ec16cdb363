/*
 * Pairs a version with the temporary revert that took it out; UndoAndPullVersionsResponse builds
 * one to drop a reverted version, logging it to apply and clearing it at once.
 */
package nx.sync.internal.syncworker.revert.operations;

import nx.versions.nodes.v01.ChainedVersionData;

/**
 * Applies a temporarily reverted version again.
 */
public class ApplicationRequest {

	private final RevertTemporarilyRequest originalRevertRequest;
	private final ChainedVersionData versionToApply;

	public ApplicationRequest(final RevertTemporarilyRequest originalRevertRequest, final ChainedVersionData versionToApply) {
		this.originalRevertRequest = originalRevertRequest;
		this.versionToApply = versionToApply;
	}

	public RevertTemporarilyRequest getOriginalRevertRequest() {
		return originalRevertRequest;
	}

	public ChainedVersionData getVersionToApply() {
		return versionToApply;
	}
}

/*
 * Carries a local version together with the callback of whoever made the change. CommitResponse
 * keeps this request and answers getCommittedVersion from it, so every response refers to the
 * version it was asked about.
 */
package nx.sync.internal.syncworker.handler.commit.operations;

import nx.sync.grammars.CommittedCallback;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * A local version to commit, with the callback that hears the outcome.
 */
public class CommitRequest implements CommitOperation {

	private final ChainedVersionData committedVersion;
	private final CommittedCallback commitedCallback;

	public CommitRequest(final ChainedVersionData committedVersion, final CommittedCallback commitedCallback) {
		this.committedVersion = committedVersion;
		this.commitedCallback = commitedCallback;
	}

	@Override
	public ChainedVersionData getCommittedVersion() {
		return committedVersion;
	}

	public CommittedCallback getCommitedCallback() {
		return commitedCallback;
	}

	@Override
	public String toString() {
		return "CommitRequest(" + committedVersion + ")";
	}
}

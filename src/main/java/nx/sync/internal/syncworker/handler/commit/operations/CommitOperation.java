package nx.sync.internal.syncworker.handler.commit.operations;

import nx.versions.nodes.v01.ChainedVersionData;

/**
 * A step in the life of a commit, for the local version it commits.
 */
public interface CommitOperation {
	/**
	 * Requests and responses both answer the local version, so a response names the version its
	 * request committed.
	 */
	ChainedVersionData getCommittedVersion();
}

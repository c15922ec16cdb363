package nx.sync;

/**
 * Why a version is outdated on the server: the server has newer versions of the node, or it does
 * not know the version the change builds on.
 */
public enum VersionConflictType {
	/**
	 * PREDECESSOR_INVALID is the case PredecessorInvalidResponse handles by pulling and committing
	 * again.
	 */
	NEWER_VERSIONS_ON_SERVER, PREDECESSOR_INVALID
}

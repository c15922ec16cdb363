package nx.versions.nodes;

/**
 * Stand-in for the maker's versions library: a version with its number in the node's chain.
 */
public interface ChainedVersion {
	int getVersionNumber();
}

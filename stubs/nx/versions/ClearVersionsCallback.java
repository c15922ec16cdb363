package nx.versions;

/**
 * Stand-in for the maker's versions library: marks a callback for clearing versions.
 */
public interface ClearVersionsCallback {
}

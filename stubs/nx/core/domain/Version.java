package nx.core.domain;

/**
 * Stand-in for the maker's node library: a version of a node.
 */
public interface Version<T> {
}

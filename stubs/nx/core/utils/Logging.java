package nx.core.utils;

/**
 * Stand-in for the maker's node library: marks an object that keeps a log.
 */
public interface Logging {
}

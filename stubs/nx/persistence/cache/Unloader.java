package nx.persistence.cache;

/**
 * Stand-in for the maker's persistence library: marks an object that holds loaded state.
 */
public interface Unloader {
}

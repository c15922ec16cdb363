package nx.persistence;

import nx.core.domain.Version;

/**
 * Stand-in for the maker's persistence library: a version that can be undone.
 */
public interface UndoableVersion extends Version<Object> {
}

package nx.core.statements;

/**
 * Stand-in for the maker's node library: marks a statement that only reads a network.
 */
public interface IsRetrieving {
}

package nx.core.statements;

/**
 * Stand-in for the maker's node library: the result of a grammar that was completed.
 */
public interface ValidStatement {
}

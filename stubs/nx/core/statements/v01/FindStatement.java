package nx.core.statements.v01;

/**
 * Stand-in for the maker's node library: a statement kind that the stand-in network does not
 * offer; only told apart by type.
 */
public interface FindStatement {
}

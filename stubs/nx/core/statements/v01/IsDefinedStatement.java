package nx.core.statements.v01;

/**
 * Stand-in for the maker's node library: whether a node is stored.
 */
public class IsDefinedStatement extends NodeQuery<Boolean> {

	public IsDefinedStatement(final String uri) {
		super(Kind.DEFINED, uri);
	}
}

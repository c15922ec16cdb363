package nx.core.statements.v01;

/**
 * Stand-in for the maker's node library: whether a node is stored as a bare reference.
 */
public class IsReferenceStatement extends NodeQuery<Boolean> {

	public IsReferenceStatement(final String uri) {
		super(Kind.REFERENCE, uri);
	}
}

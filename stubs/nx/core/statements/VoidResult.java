package nx.core.statements;

/**
 * Stand-in for the maker's node library: a completed grammar without a result.
 */
public final class VoidResult implements ValidStatement {

	public static final VoidResult INSTANCE = new VoidResult();

	private VoidResult() {
	}
}

package nx.persistence;

import java.util.List;

import nx.core.Network;
import nx.core.Nx;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.statements.IsModifiying.Modification;

/**
 * Stand-in for the maker's persistence library. The stand-in's statements already carry their
 * hook node, so a translatable statement is its own translation and has the same effect.
 */
public class NxPersistenceExt {

	public static boolean isTranslatable(final AbstractNetworkStatement<?, ?> statement) {
		return statement instanceof ModifyingStatement || statement instanceof RetrievingStatement;
	}

	public static ModifyingStatement translateIntoModifiyingStatement(final AbstractNetworkStatement<?, ?> statement,
			final Network network) {
		return (ModifyingStatement) statement;
	}

	@SuppressWarnings("unchecked")
	public static <R> RetrievingStatement<R> translateIntoRetrievingStatement(
			final AbstractNetworkStatement<R, ?> statement, final Network network) {
		return (RetrievingStatement<R>) statement;
	}

	/**
	 * Adds the URI of the node that the statement defines, where the network does not define it
	 * yet.
	 */
	public static void addNewNodeIds(final List<String> toList, final AbstractNetworkStatement<?, ?> statement,
			final Network network) {
		if (statement instanceof ModifyingStatement && ((ModifyingStatement) statement).getKind() == Modification.ADD) {
			final String uri = ((ModifyingStatement) statement).getHook().getURI();
			if (!Nx.test().ifNodeId(uri).isDefined().in(network)) {
				toList.add(uri);
			}
		}
	}
}

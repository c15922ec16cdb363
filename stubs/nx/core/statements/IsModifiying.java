package nx.core.statements;

import nx.core.Network;
import nx.core.domain.Version;
import nx.core.grammars.network.AbstractNetworkStatement;

/**
 * Stand-in for the maker's node library: a statement that changes a network; processed by a
 * versioned network it answers the new version.
 */
public interface IsModifiying<N extends Network> extends AbstractNetworkStatement<Version<?>, N> {

	enum Modification {
		ADD, REPLACE, REMOVE
	}
}

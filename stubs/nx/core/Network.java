package nx.core;

import nx.core.grammars.network.AbstractNetworkStatement;

/**
 * Stand-in for the maker's node library: a network processes statements.
 */
public interface Network {
	<R, N extends Network> R processStatement(AbstractNetworkStatement<R, N> statement);
}

package nx.core.grammars.network;

import nx.core.Network;
import nx.core.domain.InternalNetwork;

/**
 * Stand-in for the maker's node library: a statement with a result, run on the in-memory network
 * that a network (or a chain of decorating networks) ends in.
 */
public interface AbstractNetworkStatement<R, N extends Network> {
	R perform(InternalNetwork network);
}

package nx.persistence;

import nx.core.Addressable;
import nx.core.domain.InternalNetwork;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.statements.IsRetrieving;

/**
 * Stand-in for the maker's persistence library: a retrieving statement with its hook node.
 */
public interface RetrievingStatement<R> extends AbstractNetworkStatement<R, InternalNetwork>, IsRetrieving {

	Addressable getHook();

	AbstractNetworkStatement<R, InternalNetwork> getStatement();
}

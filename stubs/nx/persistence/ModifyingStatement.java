package nx.persistence;

import nx.core.Addressable;
import nx.core.Network;
import nx.core.domain.InternalNetwork;
import nx.core.statements.IsModifiying;
import nx.persistence.validationmessages.ValidationMessage;

/**
 * Stand-in for the maker's persistence library: a modifying statement with its hook node.
 */
public interface ModifyingStatement extends IsModifiying<InternalNetwork> {

	Addressable getHook();

	IsModifiying<InternalNetwork> getStatement();

	Modification getKind();

	ValidationMessage isPossible(Network network);
}

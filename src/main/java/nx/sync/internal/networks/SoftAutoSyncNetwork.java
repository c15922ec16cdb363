/*
 * A SynchronizedNetwork subtype that redeclares only the one-argument processStatement, which
 * returns the statement's result directly.
 */
package nx.sync.internal.networks;

import nx.core.Network;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.sync.SynchronizedNetwork;

public interface SoftAutoSyncNetwork extends SynchronizedNetwork{

    @Override
    public <GPResult, GPNetwork extends Network> GPResult processStatement(AbstractNetworkStatement<GPResult, GPNetwork> statement);
}

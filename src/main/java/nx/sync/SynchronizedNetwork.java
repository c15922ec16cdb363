package nx.sync;

import nx.core.Network;
import nx.core.domain.Version;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.nodes.v01.Reference;
import nx.sync.grammars.CommittedCallback;
import nx.sync.grammars.WhenSynchronized;
import nx.versions.VersionedNetwork;

/**
 * A versioned network kept in step with a server: changes are applied locally and pushed, nodes
 * are synchronized on request.
 */
public interface SynchronizedNetwork extends VersionedNetwork {

	/**
	 * Applies the statement locally and pushes the version it makes; the callback hears how the
	 * commit ends.
	 */
	<R extends Version<?>, N extends Network> void processStatement(AbstractNetworkStatement<R, N> statement,
			CommittedCallback callback);

	/**
	 * Resolves the node, or pulls its new versions, and tells the callback.
	 */
	void synchronize(Reference<?> node, WhenSynchronized callback);

	/**
	 * Through it, setCached(true) holds pushed versions until sendToServer, while processStatement
	 * still applies them locally at once.
	 */
	SyncManager getSyncManager();
}

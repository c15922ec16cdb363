/*
 * Per-node notifications: a new version, the start and end of a node's synchronization, a
 * conflict, and the modifying statements that go with resolved nodes.
 */
package nx.sync;

import java.util.List;

import nx.core.domain.InternalNetwork;
import nx.core.nodes.v01.Reference;
import nx.core.statements.IsModifiying;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * Events of the engine for single nodes.
 */
public interface SynchronizationEvents {
	void newVersion(ChainedVersionData version);

	void nodeSynchronizing(Reference<?> node);

	void nodeSynchronized(Reference<?> node);

	void nodeConflicted(Reference<?> node);

	void nodesResolved(List<IsModifiying<InternalNetwork>> statements);
}

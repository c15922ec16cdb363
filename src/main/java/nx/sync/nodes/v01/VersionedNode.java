/*
 * Pairs a node with the chained version it stands at; SyncUtils turns trees of these into
 * statements, reading the node's URI and whether its version is undefined.
 */
package nx.sync.nodes.v01;

import java.io.Serializable;

import nx.core.Addressable;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * A node together with its version.
 */
public class VersionedNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Addressable node;
	private final ChainedVersionData version;

	public VersionedNode(final Addressable node, final ChainedVersionData version) {
		this.node = node;
		this.version = version;
	}

	public Addressable getNode() {
		return node;
	}

	public ChainedVersionData getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return node + "@" + version;
	}
}

package nx.versions.nodes.v01;

import nx.core.nodes.v01.Reference;

/**
 * Stand-in for the maker's versions library: the start of a node's chain, number 0.
 */
public class InitialVersionData extends ChainedVersionData {

	private static final long serialVersionUID = 1L;

	public InitialVersionData(final Reference<?> node) {
		super(node.getURI() + "#initial", node, 0, null, null);
	}
}

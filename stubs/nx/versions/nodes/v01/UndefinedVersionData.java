package nx.versions.nodes.v01;

import nx.core.nodes.v01.Reference;

/**
 * Stand-in for the maker's versions library: the version of a node that has none, number 0, told
 * apart by its URI.
 */
public class UndefinedVersionData extends ChainedVersionData {

	private static final long serialVersionUID = 1L;

	public static final String SUFFIX = "#undefined";

	public UndefinedVersionData(final Reference<?> node) {
		super(node.getURI() + SUFFIX, node, 0, null, null);
	}
}

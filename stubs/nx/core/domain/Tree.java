package nx.core.domain;

import nx.core.Network;

/**
 * Stand-in for the maker's node library: a root node seen in a network.
 */
public final class Tree<T> {

	private final T rootNode;
	private final Network network;

	public Tree(final T rootNode, final Network network) {
		this.rootNode = rootNode;
		this.network = network;
	}

	public T getRootNode() {
		return rootNode;
	}

	public Network getNetwork() {
		return network;
	}
}

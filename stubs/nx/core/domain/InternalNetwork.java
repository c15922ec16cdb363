package nx.core.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nx.core.Addressable;
import nx.core.Network;
import nx.core.grammars.network.AbstractNetworkStatement;

/**
 * Stand-in for the maker's node library: an in-memory node network. Nodes are stored by URI (a
 * value node or a bare reference), each with an ordered list of child URIs. Statements run on it
 * one at a time.
 */
public class InternalNetwork implements Network {

	private final Map<String, Addressable> nodes = new HashMap<String, Addressable>();
	private final Map<String, List<String>> children = new HashMap<String, List<String>>();

	@Override
	public synchronized <R, N extends Network> R processStatement(final AbstractNetworkStatement<R, N> statement) {
		return statement.perform(this);
	}

	/**
	 * The node stored under the URI, or null.
	 */
	public Addressable getNode(final String uri) {
		return nodes.get(uri);
	}

	/**
	 * The live list of child URIs; empty for a node that is not defined.
	 */
	public List<String> getChildren(final String uri) {
		final List<String> list = children.get(uri);
		return list != null ? list : new ArrayList<String>();
	}

	/**
	 * Defines or replaces the node under the URI; a replaced node keeps its children.
	 */
	public void putNode(final String uri, final Addressable node) {
		nodes.put(uri, node);
		if (!children.containsKey(uri)) {
			children.put(uri, new ArrayList<String>());
		}
	}

	public void removeNode(final String uri) {
		nodes.remove(uri);
		children.remove(uri);
	}
}

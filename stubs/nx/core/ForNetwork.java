package nx.core;

import nx.core.nodes.v01.Reference;
import nx.core.statements.v01.ChangeStatement;
import nx.core.statements.v01.ChangeStatement.Operation;
import nx.core.statements.v01.NodeQuery;
import nx.persistence.ModifyingStatement;

/**
 * Stand-in for the maker's node library: the statements that read a node or change the network.
 */
public final class ForNetwork {

	private String uri;

	private ForNetwork() {
	}

	public static ForNetwork getNode() {
		return new ForNetwork();
	}

	public static ForNetwork put() {
		return new ForNetwork();
	}

	public static ForNetwork replace() {
		return new ForNetwork();
	}

	public NodeQuery<Object> withId(final String nodeUri) {
		return new NodeQuery<Object>(NodeQuery.Kind.NODE, nodeUri);
	}

	public ModifyingStatement node(final Addressable node) {
		return new ChangeStatement(Operation.PUT, node.getURI(), node, null);
	}

	public ForNetwork theNode(final Reference<?> reference) {
		this.uri = reference.getURI();
		return this;
	}

	public ModifyingStatement withNode(final Addressable node) {
		return new ChangeStatement(Operation.REPLACE, uri, node, null);
	}

	public static ModifyingStatement appendChild(final Addressable parent, final String childUri) {
		return new ChangeStatement(Operation.APPEND_CHILD, parent.getURI(), null, childUri);
	}

	public static ModifyingStatement removeChild(final Addressable parent, final String childUri) {
		return new ChangeStatement(Operation.REMOVE_CHILD, parent.getURI(), null, childUri);
	}
}

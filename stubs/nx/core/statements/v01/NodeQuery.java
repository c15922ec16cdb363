package nx.core.statements.v01;

import java.util.ArrayList;

import nx.core.Addressable;
import nx.core.Network;
import nx.core.Nx;
import nx.core.domain.InternalNetwork;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.nodes.v01.Reference;
import nx.persistence.RetrievingStatement;

/**
 * Stand-in for the maker's node library: the retrieving statements on one node (the hook). NODE
 * answers the stored node or null, DEFINED whether it is stored, REFERENCE whether it is stored
 * as a bare reference, CHILDREN a copy of its child URIs.
 */
public class NodeQuery<R> implements RetrievingStatement<R> {

	public enum Kind {
		NODE, DEFINED, REFERENCE, CHILDREN
	}

	private final Kind kind;
	private final String uri;

	public NodeQuery(final Kind kind, final String uri) {
		this.kind = kind;
		this.uri = uri;
	}

	public R in(final Network network) {
		return network.processStatement(this);
	}

	@Override
	public Addressable getHook() {
		return Nx.reference(uri);
	}

	@Override
	public AbstractNetworkStatement<R, InternalNetwork> getStatement() {
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public R perform(final InternalNetwork network) {
		final Addressable node = network.getNode(uri);
		switch (kind) {
		case DEFINED:
			return (R) Boolean.valueOf(node != null);
		case REFERENCE:
			return (R) Boolean.valueOf(node instanceof Reference);
		case CHILDREN:
			return (R) new ArrayList<String>(network.getChildren(uri));
		default:
			return (R) node;
		}
	}

	@Override
	public String toString() {
		return kind + "(" + uri + ")";
	}
}

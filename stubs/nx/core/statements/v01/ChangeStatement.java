package nx.core.statements.v01;

import java.io.Serializable;
import java.util.List;

import nx.core.Addressable;
import nx.core.Network;
import nx.core.Nx;
import nx.core.domain.InternalNetwork;
import nx.core.domain.Version;
import nx.persistence.ModifyingStatement;
import nx.persistence.validationmessages.ValidationMessage;
import nx.persistence.validationmessages.ValidationMessages;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * Stand-in for the maker's node library: the modifying statements of the stand-in network. PUT
 * defines a node (impossible where the URI is taken), REPLACE replaces a defined node, REMOVE_NODE
 * removes a node without children, APPEND_CHILD links a child URI to a defined parent once and
 * REMOVE_CHILD takes a link away again, where the child is loaded (defined as more than a
 * reference). Performed on an in-memory network it answers a version that is not recorded anywhere
 * and holds the statement that undoes it.
 */
public final class ChangeStatement implements ModifyingStatement, Serializable {

	private static final long serialVersionUID = 1L;

	public enum Operation {
		PUT, REPLACE, REMOVE_NODE, APPEND_CHILD, REMOVE_CHILD
	}

	private final Operation operation;
	/** The node, or the parent for the child operations. */
	private final String uri;
	/** The new node for PUT and REPLACE, the removed node for REMOVE_NODE. */
	private final Addressable node;
	private final String child;

	public ChangeStatement(final Operation operation, final String uri, final Addressable node, final String child) {
		this.operation = operation;
		this.uri = uri;
		this.node = node;
		this.child = child;
	}

	@Override
	public Addressable getHook() {
		return node != null ? node : Nx.reference(uri);
	}

	@Override
	public ChangeStatement getStatement() {
		return this;
	}

	@Override
	public Modification getKind() {
		switch (operation) {
		case PUT:
		case APPEND_CHILD:
			return Modification.ADD;
		case REPLACE:
			return Modification.REPLACE;
		default:
			return Modification.REMOVE;
		}
	}

	@Override
	public ValidationMessage isPossible(final Network network) {
		final boolean defined = Nx.test().ifNodeId(uri).isDefined().in(network);
		final List<String> children = Nx.getChildrenReferences().ofNode(Nx.reference(uri)).in(network);
		String problem = null;
		switch (operation) {
		case PUT:
			problem = defined ? "Node is already defined" : null;
			break;
		case APPEND_CHILD:
			problem = !defined ? "Parent is not defined" : children.contains(child) ? "Child is already linked" : null;
			break;
		case REMOVE_CHILD:
			problem = !children.contains(child) ? "Child is not linked"
					: !Nx.test().ifNodeId(child).isDefined().in(network)
							|| Nx.test().ifNodeId(child).isDefinedAsReference().in(network) ? "Child is not loaded" : null;
			break;
		case REMOVE_NODE:
			problem = !defined ? "Node is not defined" : !children.isEmpty() ? "Node has children" : null;
			break;
		default:
			problem = !defined ? "Node is not defined" : null;
		}
		return new ValidationMessage(problem);
	}

	@Override
	public Version<?> perform(final InternalNetwork network) {
		if (ValidationMessages.isImpossible(isPossible(network))) {
			return null;
		}
		final ChangeStatement undo;
		switch (operation) {
		case PUT:
			undo = new ChangeStatement(Operation.REMOVE_NODE, uri, node, null);
			network.putNode(uri, node);
			break;
		case REPLACE:
			undo = new ChangeStatement(Operation.REPLACE, uri, network.getNode(uri), null);
			network.putNode(uri, node);
			break;
		case REMOVE_NODE:
			undo = new ChangeStatement(Operation.PUT, uri, network.getNode(uri), null);
			network.removeNode(uri);
			break;
		case APPEND_CHILD:
			undo = new ChangeStatement(Operation.REMOVE_CHILD, uri, null, child);
			network.getChildren(uri).add(child);
			break;
		default:
			undo = new ChangeStatement(Operation.APPEND_CHILD, uri, null, child);
			network.getChildren(uri).remove(child);
		}
		return new ChainedVersionData(uri + "#unrecorded", getHook(), 0, this, undo);
	}

	@Override
	public String toString() {
		return operation + "(" + uri + (node != null ? ", " + node : "") + (child != null ? ", child " + child : "") + ")";
	}
}

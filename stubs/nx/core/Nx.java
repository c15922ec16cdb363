package nx.core;

import java.util.ArrayList;
import java.util.List;

import nx.core.domain.Tree;
import nx.core.nodes.v01.Reference;
import nx.core.statements.v01.IsDefinedStatement;
import nx.core.statements.v01.IsReferenceStatement;
import nx.core.statements.v01.NodeQuery;

/**
 * Stand-in for the maker's node library: the entry points for references, tests and reads.
 */
public final class Nx {

	public static <T> Reference<T> reference(final String uri) {
		return new Reference<T>(uri);
	}

	public static <T> Reference<T> reference(final Addressable node) {
		return new Reference<T>(node.getURI());
	}

	public static NodeQuery<Object> dereference(final Reference<?> reference) {
		return new NodeQuery<Object>(NodeQuery.Kind.NODE, reference.getURI());
	}

	public static Test test() {
		return new Test();
	}

	public static Children getChildrenReferences() {
		return new Children();
	}

	public static Children getChildren() {
		return new Children();
	}

	public static TreeDefinition defineTree() {
		return new TreeDefinition();
	}

	public static final class Test {
		private String uri;

		public Test ifNode(final Addressable node) {
			return ifNodeId(node.getURI());
		}

		public Test ifNodeId(final String nodeUri) {
			this.uri = nodeUri;
			return this;
		}

		public IsDefinedStatement isDefined() {
			return new IsDefinedStatement(uri);
		}

		public IsReferenceStatement isDefinedAsReference() {
			return new IsReferenceStatement(uri);
		}
	}

	public static final class Children {

		public NodeQuery<List<String>> ofNode(final Addressable node) {
			return new NodeQuery<List<String>>(NodeQuery.Kind.CHILDREN, node.getURI());
		}

		/**
		 * The children of the tree's root in the tree's network: the stored node, or a reference
		 * where none is stored.
		 */
		public List<Object> ofTreeRoot(final Tree<?> tree) {
			final List<Object> result = new ArrayList<Object>();
			for (final String uri : ofNode((Addressable) tree.getRootNode()).in(tree.getNetwork())) {
				final Object node = dereference(reference(uri)).in(tree.getNetwork());
				result.add(node != null ? node : reference(uri));
			}
			return result;
		}
	}

	public static final class TreeDefinition {
		private Object root;

		public TreeDefinition withRoot(final Object rootNode) {
			this.root = rootNode;
			return this;
		}

		public Tree<Object> inNetwork(final Network network) {
			return new Tree<Object>(root, network);
		}
	}
}

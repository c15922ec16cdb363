package nx.sync.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nx.core.Addressable;
import nx.core.ForNetwork;
import nx.core.Network;
import nx.core.Nx;
import nx.core.domain.InternalNetwork;
import nx.core.domain.Version;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.statements.IsModifiying;
import nx.core.utils.lighttree.TreeNode;
import nx.persistence.ModifyingStatement;
import nx.persistence.UndoableVersion;
import nx.sync.nodes.v01.VersionedNode;
import nx.versions.NxVersionsExt;
import nx.versions.VersionedNetwork;

public class SyncUtils {

	/**
	 * A statement decorated so that a versioned network applies it without recording a version.
	 * It is not a persisted modifying statement, so the network runs it as it is; it answers the
	 * version the applied statement makes, which nothing keeps.
	 */
	private static final class DontCommitVersion implements IsModifiying<InternalNetwork> {

		private final AbstractNetworkStatement<?, ?> decorated;

		DontCommitVersion(final AbstractNetworkStatement<?, ?> decorated) {
			this.decorated = decorated;
		}

		@Override
		public Version<?> perform(final InternalNetwork network) {
			// Runs the statement directly on the network, so no version is recorded; the cast
			// assumes its result is a Version.
			return (Version<?>) decorated.perform(network);
		}

		@Override
		public String toString() {
			return "DontCommitVersion(" + decorated + ")";
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static AbstractNetworkStatement<UndoableVersion, Network> decorateWithDontCommitVersion(
			final AbstractNetworkStatement<?, ?> statement) {
		return (AbstractNetworkStatement) new DontCommitVersion(statement);
	}

	public static List<IsModifiying<InternalNetwork>> decorateWithDontCommitVersion(final List<ModifyingStatement> statements) {
		// Sized to the input and kept in the same order; an empty list gives an empty list.
		final List<IsModifiying<InternalNetwork>> decorated = new ArrayList<IsModifiying<InternalNetwork>>(statements.size());
		for (final ModifyingStatement statement : statements) {
			decorated.add(new DontCommitVersion(statement));
		}
		return decorated;
	}

	/**
	 * The statements that define a resolved tree's nodes in the network, in an order in which they
	 * can be applied: a node the network does not define is put (as a bare reference where it comes
	 * with an undefined version), a bare reference is replaced with the node, and every child the
	 * network does not link yet is linked to its parent.
	 */
	public static List<ModifyingStatement> convertIntoStatements(final TreeNode<VersionedNode> versions,
			final VersionedNetwork network) {
		final List<ModifyingStatement> statements = new ArrayList<ModifyingStatement>();
		// One set for the whole call, so a node met in several places of the tree is converted
		// once.
		convertIntoStatements(versions, network, statements, new HashSet<String>());
		return statements;
	}

	/**
	 * A node that stands in the tree more than once is converted once.
	 */
	private static void convertIntoStatements(final TreeNode<VersionedNode> tree, final VersionedNetwork network,
			final List<ModifyingStatement> statements, final Set<String> converted) {
		final Addressable node = tree.getValue().getNode();
		// Set.add answers false for a URI already met, for example a child under two parents; its
		// statements are already in the list, and the caller adds only the link to the second
		// parent.
		if (!converted.add(node.getURI())) {
			return;
		}
		// An undefined version marks a node known only by reference: it is put as a bare reference
		// and never replaces one.
		final boolean undefinedVersion = NxVersionsExt.isUndefinedVersion(Nx.reference(tree.getValue().getVersion()));
		if (!Nx.test().ifNode(node).isDefined().in(network)) {
			statements.add(ForNetwork.put().node(undefinedVersion ? Nx.reference(node) : node));
		} else if (!undefinedVersion && Nx.test().ifNodeId(node.getURI()).isDefinedAsReference().in(network)) {
			statements.add(ForNetwork.replace().theNode(Nx.reference(node)).withNode(node));
		}
		// Read before the children are converted; statements are only collected here, so the
		// network does not yet hold links added earlier in the list.
		final List<String> linked = Nx.getChildrenReferences().ofNode(node).in(network);
		for (final TreeNode<VersionedNode> child : tree.getChildren()) {
			// Each child is converted before its link is added, so the child is defined by the
			// time appendChild is applied.
			convertIntoStatements(child, network, statements, converted);
			if (!linked.contains(child.getValue().getNode().getURI())) {
				statements.add(ForNetwork.appendChild(node, child.getValue().getNode().getURI()));
			}
		}
	}
}

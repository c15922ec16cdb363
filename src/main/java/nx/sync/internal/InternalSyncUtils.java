/*
 * Static helpers that link plain node trees to a versioned network. One walks a tree of versioned
 * nodes and appends their versions to a network. Another applies modifying statements and requires
 * each one to yield a version. The translation helpers turn a tree into a tree of versioned nodes,
 * either looking up each node's latest version or creating initial ones. They share a URI map, so
 * a child whose URI has already been met becomes an undefined-version reference leaf instead of
 * being expanded again.
 */
package nx.sync.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.gwtutils.Preconditions;

import nx.core.Addressable;
import nx.core.Nx;
import nx.core.NxExt;
import nx.core.domain.InternalNetwork;
import nx.core.domain.Tree;
import nx.core.domain.Version;
import nx.core.statements.IsModifiying;
import nx.core.utils.lighttree.TreeNode;
import nx.core.utils.lighttree.ValueNode;
import nx.sync.nodes.v01.VersionedNode;
import nx.versions.NxVersionsExt;
import nx.versions.VersionedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.InitialVersionData;
import nx.versions.nodes.v01.UndefinedVersionData;

public class InternalSyncUtils {

	/**
	 * Returns at the first node already defined in the network without visiting its children, so
	 * its subtree is skipped even if it holds new nodes; otherwise it appends the node's version
	 * and then recurses depth-first into each child.
	 */
	public static final void putVersionsInNetworkForNewNodes(final TreeNode<VersionedNode> versions, final VersionedNetwork network) {
		if (Nx.test().ifNode(versions.getValue().getNode()).isDefined().in(network)) {
			return;
		}

		network.appendVersion(versions.getValue().getNode(), versions.getValue().getVersion());

		for (TreeNode<VersionedNode> child : versions.getChildren()) {
			InternalSyncUtils.putVersionsInNetworkForNewNodes(child, network);
		}

	}

	/**
	 * Statements are processed in list order; a null version fails the state check, and the
	 * statements before it in the list have already been processed.
	 */
	public static final void commitStatements(final VersionedNetwork network, final List<IsModifiying<InternalNetwork>> list) {
		for (IsModifiying<InternalNetwork> statement : list) {
			final Version<?> applicationResult = network.processStatement(statement);

			Preconditions.checkState(applicationResult != null, "Statement [%s] cannot be processed on versioned network", statement);
		}
	}

	/**
	 * Value stored for each visited URI; the cache is only queried with containsKey, so this value
	 * is never read.
	 */
	private static final TreeNode<VersionedNode> BUILDING = new ValueNode<>(null);

	private static final <GPType> TreeNode<VersionedNode> translateTreeIntoVersionedTreeHelperInternal(final Tree<GPType> tree, final VersionedNetwork vNet,
			boolean generateVersions, final Map<String, TreeNode<VersionedNode>> cache) {

		// A root that is not addressable is identified in the tree's own network so that it has a
		// URI for versions and references.
		Addressable rootNode;
		if (!(tree.getRootNode() instanceof Addressable)) {
			rootNode = NxExt.identify(tree.getRootNode()).inNetwork(tree.getNetwork());
		} else {
			rootNode = (Addressable) tree.getRootNode();
		}

		// By default the latest version is taken from vNet, or an undefined version when vNet has
		// none; with generateVersions a new initial version is used instead. A root that is itself
		// a reference gets an undefined version in every case.
		ChainedVersionData version = null;
		if (!generateVersions) {
			version = vNet.getLatestVersionForNode(rootNode);
			if (version == null) {
				version = new UndefinedVersionData(Nx.reference(rootNode));
			}
		} else {
			version = new InitialVersionData(Nx.reference(rootNode));
		}

		if (NxExt.isReference(rootNode)) {
			version = new UndefinedVersionData(Nx.reference(rootNode));
		}

		TreeNode<VersionedNode> versionedTree = new ValueNode<VersionedNode>(new VersionedNode(rootNode, NxVersionsExt.reference(version)));

		for (Object node : Nx.getChildren().ofTreeRoot(tree)) {
			Addressable childNode;
			if (!(node instanceof Addressable)) {
				childNode = NxExt.identify(node).inNetwork(tree.getNetwork());
			} else {
				childNode = (Addressable) node;
			}

			// nodes already visited are only added as references with an undefined version
			if (cache.containsKey(childNode.getURI())) {
				versionedTree.addChild(new ValueNode<VersionedNode>(new VersionedNode(Nx.reference(childNode.getURI()), NxVersionsExt
						.reference(new UndefinedVersionData(Nx.reference(childNode))))));
				continue;
			}
			// The key is stored before recursing so that a cycle stops. Example: R has child A, A
			// has child B, and B has child A again. A and B are expanded, and the second A becomes
			// a reference leaf.
			cache.put(childNode.getURI(), BUILDING);

			// Each child becomes the root of a new tree in the same network and shares
			// generateVersions and the cache with this call.
			TreeNode<VersionedNode> childTree = translateTreeIntoVersionedTreeHelperInternal(Nx.defineTree().withRoot(childNode).inNetwork(tree.getNetwork()), vNet,
					generateVersions, cache);
			versionedTree.addChild(childTree);
		}

		return versionedTree;
	}

	/**
	 * Translate the supplied tree into a tree of versioned nodes
	 * 
	 * @param tree
	 *            the tree to translate
	 * @param vNet
	 *            a versioned network used to determine the latest versions
	 *            of the nodes. If no version is available, an undefined
	 *            version is used
	 * @param generateVersions
	 *            if true, initial versions are generated for the nodes
	 *            instead of looking up their latest versions in vNet.
	 */
	public static final <GPType> TreeNode<VersionedNode> translateTreeIntoVersionedTreeHelper(
			final Tree<GPType> tree, final VersionedNetwork vNet, final boolean generateVersions) {
		/**
		 * We need to store the nodes we've already visited
		 */
		Map<String, TreeNode<VersionedNode>> cache = new HashMap<String, TreeNode<VersionedNode>>();
		// The cache is created fresh on each call, so separate translations never share visited
		// nodes.
		return InternalSyncUtils.translateTreeIntoVersionedTreeHelperInternal(tree, vNet, generateVersions, cache);
	}

	public static final <GPType> TreeNode<VersionedNode> translateTreeIntoVersionedTree(
			final Tree<GPType> tree, final VersionedNetwork vNet) {
		// Existing versions from vNet are looked up, and no initial versions are generated.
		return InternalSyncUtils.translateTreeIntoVersionedTreeHelper(tree, vNet, false);
	}
}

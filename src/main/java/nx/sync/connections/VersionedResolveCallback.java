/*
 * Receives a resolve's outcome: a version tree, an undefined reference, or inherited failure or
 * unauthorized results.
 */
package nx.sync.connections;

import nx.core.nodes.v01.Reference;
import nx.core.utils.lighttree.TreeNode;
import nx.sync.nodes.v01.VersionedNode;
import nx.sync.utils.LocalCallback;

public interface VersionedResolveCallback<GType> extends LocalCallback {
	void onResolve(
		TreeNode<VersionedNode> versions);

	void onUndefined(Reference<?> node);
}

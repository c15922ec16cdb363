/*
 * Receives a pull's outcome: new versions with resolved child trees, no change, or failure and
 * unauthorized results inherited from LocalCallback.
 */
package nx.sync.connections;

import java.util.List;

import nx.core.utils.lighttree.TreeNode;
import nx.sync.nodes.v01.VersionedNode;
import nx.sync.utils.LocalCallback;
import nx.versions.nodes.v01.ChainedVersionData;

public interface PullVersionsCallback extends LocalCallback {

	void onNewVersions(List<ChainedVersionData> versions, List<TreeNode<VersionedNode>> resolvedChildren);
	
	/**
	 * No new versions are available.
	 */
	void onUnchanged();
}

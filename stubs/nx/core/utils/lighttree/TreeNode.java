package nx.core.utils.lighttree;

import java.util.List;

/**
 * Stand-in for the maker's node library: a node of a small tree of values.
 */
public interface TreeNode<T> {
	T getValue();

	List<TreeNode<T>> getChildren();

	void addChild(TreeNode<T> child);
}

package nx.core.utils.lighttree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's node library: a tree node holding a value and its children in order.
 */
public class ValueNode<T> implements TreeNode<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final T value;
	private final List<TreeNode<T>> children = new ArrayList<TreeNode<T>>();

	public ValueNode(final T value) {
		this.value = value;
	}

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public List<TreeNode<T>> getChildren() {
		return children;
	}

	@Override
	public void addChild(final TreeNode<T> child) {
		children.add(child);
	}

	@Override
	public String toString() {
		return value + (children.isEmpty() ? "" : children.toString());
	}
}

package nx.core.nodes.v01;

import java.io.Serializable;

import nx.core.Addressable;

/**
 * Stand-in for the maker's node library: a reference to a node, equal to any reference with the
 * same URI.
 */
public final class Reference<T> implements Addressable, Serializable {

	private static final long serialVersionUID = 1L;

	private final String uri;

	public Reference(final String uri) {
		this.uri = uri;
	}

	@Override
	public String getURI() {
		return uri;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof Reference && ((Reference<?>) o).uri.equals(uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return "Reference(" + uri + ")";
	}
}

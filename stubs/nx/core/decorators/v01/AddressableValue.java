package nx.core.decorators.v01;

import java.io.Serializable;

import nx.core.Addressable;

/**
 * Stand-in for the maker's node library: a value defined at a URI.
 */
public final class AddressableValue implements Addressable, Serializable {

	private static final long serialVersionUID = 1L;

	private final String uri;
	private final Object value;

	public AddressableValue(final String uri, final Object value) {
		this.uri = uri;
		this.value = value;
	}

	@Override
	public String getURI() {
		return uri;
	}

	public Object getDecoratedValue() {
		return value;
	}

	@Override
	public String toString() {
		return "Node(" + uri + ": " + value + ")";
	}
}

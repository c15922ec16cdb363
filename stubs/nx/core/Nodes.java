package nx.core;

import nx.core.decorators.v01.AddressableValue;

/**
 * Stand-in for the maker's node library: defines a value at a URI.
 */
public final class Nodes {

	private final Object value;

	private Nodes(final Object value) {
		this.value = value;
	}

	public static Nodes define(final Object value) {
		return new Nodes(value);
	}

	public AddressableValue at(final String uri) {
		return new AddressableValue(uri, value);
	}
}

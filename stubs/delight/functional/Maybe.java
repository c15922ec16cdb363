package delight.functional;

/**
 * Stand-in for the maker's functional library: a value that may be absent (null).
 */
public final class Maybe<T> {

	private final T value;

	public Maybe(final T value) {
		this.value = value;
	}

	public boolean is() {
		return value != null;
	}

	public T value() {
		return value;
	}
}

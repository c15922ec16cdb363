package delight.async.callbacks;

/**
 * Stand-in for the maker's async library: a callback with a value.
 */
public interface ValueCallback<T> {
	void onSuccess(T value);

	void onFailure(Throwable t);
}

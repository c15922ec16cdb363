package delight.async.callbacks;

/**
 * Stand-in for the maker's async library: a callback without a value.
 */
public interface SimpleCallback {
	void onSuccess();

	void onFailure(Throwable t);
}

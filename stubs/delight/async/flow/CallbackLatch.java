package delight.async.flow;

/**
 * Stand-in for the maker's async library: completes once the expected number of successes is in
 * (at once for none) and fails on the first failure; results after either are ignored.
 */
public abstract class CallbackLatch {

	private final int expected;
	private int received = 0;
	private boolean done = false;

	public abstract void onCompleted();

	public abstract void onFailed(Throwable t);

	public CallbackLatch(final int expected) {
		this.expected = expected;
		if (expected == 0) {
			done = true;
			onCompleted();
		}
	}

	public void registerSuccess() {
		if (done) {
			return;
		}
		received++;
		if (received == expected) {
			done = true;
			onCompleted();
		}
	}

	public void registerFail(final Throwable t) {
		if (done) {
			return;
		}
		done = true;
		onFailed(t);
	}
}

package nx.sync.grammars;

import nx.core.nodes.v01.Reference;
import nx.sync.InvalidAuthorizationCause;

public abstract class WhenSynchronized {

	/**
	 * Default callback. It ignores results but throws on undefined or unauthorized nodes. Through
	 * the inherited onFailure it also throws on errors.
	 */
	public static WhenSynchronized EMPTY_CALLBACK = new WhenSynchronized() {

		@Override
		public void thenDo(final Object data, final SynchronizationResult res) {
		}

		@Override
		public void onUndefined(final Reference<?> node) {
			throw new RuntimeException("Node is not defined. Overwrite onUndefined() in WhenSynchronized to avoid this exception. Node [" + node + "]");
		}

		@Override
		public void onUnauthorized(final InvalidAuthorizationCause cause, final String message) {
			throw new RuntimeException("No authorization to resolve node [" + message + "]");
		}

	};

	/**
	 * This method will be invoked with the completion of a synchronization of a
	 * model.
	 * 
	 * @param data
	 * @param res
	 */
	public abstract void thenDo(final Object data, SynchronizationResult res);

	/**
	 * Callback when a exception occurs in the synchronization process. By
	 * default a runtime exception is thrown. Override for custom handling
	 * 
	 * @param t
	 */
	public void onFailure(Throwable t) {
		// The cause is passed on so the original stack trace survives the rethrow.
		throw new RuntimeException("Error while synchronizing: [" + t.getMessage() + "]", t);
	}

	public abstract void onUndefined(Reference<?> node);

	public abstract void onUnauthorized(InvalidAuthorizationCause cause, String message);

}

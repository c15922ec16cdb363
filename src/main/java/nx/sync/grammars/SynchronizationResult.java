package nx.sync.grammars;

/**
 * This enumeration represents the result of a synchronization request. If any
 * changes were made to the model then CHANGED is returned. If no changes were
 * made UNCHANGED is returned
 */
public enum SynchronizationResult {
	/**
	 * Passed to WhenSynchronized.thenDo when a synchronization completes.
	 */
	UNCHANGED, CHANGED
}

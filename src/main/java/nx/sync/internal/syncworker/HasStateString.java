/*
 * Lets an object describe its current state as one readable string.
 */
package nx.sync.internal.syncworker;

public interface HasStateString {
    String stateString();
}

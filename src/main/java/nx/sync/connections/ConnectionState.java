/*
 * Lets callers ask whether commit responses are still pending for a node.
 */
package nx.sync.connections;

import nx.core.Addressable;

public interface ConnectionState {
	boolean commitResponsesPendingForNode(Addressable node);
}

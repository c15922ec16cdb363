/*
 * Declares an abstract SynchronizedNetwork base with no members of its own.
 */
package nx.sync.internal.networks;

import nx.sync.SynchronizedNetwork;

public abstract class InternalHardAutoSyncNetwork implements SynchronizedNetwork {

}

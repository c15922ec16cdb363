/*
 * Static entry points that wrap a node reference in a new grammar object, with or without a
 * callback; each call returns a fresh instance.
 */
package nx.sync;

import nx.core.nodes.v01.Reference;
import nx.sync.grammars.SynchronizeGrammar;
import nx.sync.grammars.SynchronizeWithCallbackGrammar;

/**
 * Entry points of the synchronization grammars.
 */
public class NxSync {

	public static <P> SynchronizeWithCallbackGrammar<P> synchronizeWithCallback(final Reference<P> node) {
		return new SynchronizeWithCallbackGrammar<P>(node);
	}

	public static <P> SynchronizeGrammar<P> synchronize(final Reference<P> node) {
		return new SynchronizeGrammar<P>(node);
	}
}

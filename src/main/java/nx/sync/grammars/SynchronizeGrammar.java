/*
 * Holds a node reference and, given a network, asks it to synchronize that node with
 * WhenSynchronized.EMPTY_CALLBACK.
 */
package nx.sync.grammars;

import nx.core.nodes.v01.Reference;
import nx.sync.SynchronizedNetwork;

public class SynchronizeGrammar<P> {

	final Reference<P> node;

	public SynchronizeGrammar(final Reference<P> node) {
		super();
		this.node = node;
	}

	public void in(final SynchronizedNetwork n) {
		n.synchronize(node, WhenSynchronized.EMPTY_CALLBACK);
	}
}

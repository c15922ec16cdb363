/*
 * A two-step fluent builder. in(network) only pairs the network with the node reference, and
 * synchronization starts when andThen is called. andThen passes the supplied callback to the
 * network and returns VoidResult.INSTANCE, so the chain can be used where a statement result is
 * expected.
 */
package nx.sync.grammars;

import nx.core.nodes.v01.Reference;
import nx.core.statements.ValidStatement;
import nx.core.statements.VoidResult;
import nx.sync.SynchronizedNetwork;

public class SynchronizeWithCallbackGrammar<P> {

	final Reference<P> node;

	public SynchronizeWithCallbackGrammar(final Reference<P> node) {
		super();
		this.node = node;
	}

	public static class AndThen<P> {

		final Reference<P> node;
		final SynchronizedNetwork n;

		public AndThen(Reference<P> node, SynchronizedNetwork n) {
			super();
			this.node = node;
			this.n = n;
		}

		public ValidStatement andThen(final WhenSynchronized callback) {
			n.synchronize(node, callback);
			return VoidResult.INSTANCE;
		}

	}

	public AndThen<P> in(final SynchronizedNetwork n) {
		return new AndThen<P>(node, n);
	}
}

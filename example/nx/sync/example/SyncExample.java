package nx.sync.example;

import nx.core.Addressable;
import nx.core.ForNetwork;
import nx.core.Nodes;
import nx.core.Nx;
import nx.core.decorators.v01.AddressableValue;
import nx.core.nodes.v01.Reference;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.grammars.CommittedCallback;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.grammars.WhenSynchronized;
import nx.sync.internal.InternalSynchronizedNetwork;
import nx.sync.server.ServerStandIn;
import nx.versions.InMemoryVersionedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * The caller's part: a server stand-in, two clients on their own networks, a change on each and a
 * synchronization on each.
 */
public class SyncExample {

	public static void main(final String[] args) {
		final ServerStandIn server = new ServerStandIn(new InMemoryVersionedNetwork());
		final InternalSynchronizedNetwork first = new InternalSynchronizedNetwork(new InMemoryVersionedNetwork(), server, null);
		final InternalSynchronizedNetwork second = new InternalSynchronizedNetwork(new InMemoryVersionedNetwork(), server, null);
		// Only a reference by URI; nothing defines the node until the first put below.
		final Reference<Object> node = Nx.reference("http://example/todo");

		first.processStatement(ForNetwork.put().node(Nodes.define("Buy milk").at(node.getURI())), print("first client"));
		first.processStatement(ForNetwork.put().node(Nodes.define("Go shopping").at("http://example/step")), print("first client"));
		// Links by URI, after both puts have defined the parent and the child.
		first.processStatement(ForNetwork.appendChild(node, "http://example/step"), print("first client"));

		// The second client holds none of this yet; the callback reads what the synchronization
		// left in its network.
		second.synchronize(node, show("second client", second));

		second.processStatement(ForNetwork.replace().theNode(node).withNode(Nodes.define("Buy oat milk").at(node.getURI())),
				print("second client"));
		// Pulls the second client's replacement into the first client's network.
		first.synchronize(node, show("first client", first));
	}

	/**
	 * One callback object per client label; a success, a refusal or a failure each ends in one
	 * printed line.
	 */
	private static CommittedCallback print(final String client) {
		return new CommittedCallback() {

			@Override
			public void onSuccessfullyCommitted(final ChainedVersionData localVersion,
					final Reference<ChainedVersionData> serverVersion) {
				System.out.println(client + " committed " + localVersion.getDoStatement() + " as server version "
						+ serverVersion.getURI());
			}

			@Override
			public void onUnauthorized(final InvalidAuthorizationCause cause, final String message) {
				System.out.println(client + " was refused: " + cause + " " + message);
			}

			@Override
			public void onFailure(final Throwable t) {
				System.out.println(client + " failed to commit: " + t.getMessage());
			}
		};
	}

	private static WhenSynchronized show(final String client, final InternalSynchronizedNetwork network) {
		return new WhenSynchronized() {

			@Override
			public void thenDo(final Object data, final SynchronizationResult res) {
				// The cast throws ClassCastException if the synchronized data is not Addressable.
				final Reference<Object> node = Nx.reference((Addressable) data);
				// Read from the given client's network, not the server's; the cast fails for any
				// node that is not an AddressableValue.
				final AddressableValue value = (AddressableValue) Nx.dereference(node).in(network);
				System.out.println(client + " synchronized " + node.getURI() + ": " + res + ", value ["
						+ value.getDecoratedValue() + "], children " + Nx.getChildrenReferences().ofNode(node).in(network));
			}

			@Override
			public void onUndefined(final Reference<?> node) {
				System.out.println(client + ": the server does not define " + node.getURI());
			}

			@Override
			public void onUnauthorized(final InvalidAuthorizationCause cause, final String message) {
				System.out.println(client + " was refused: " + cause + " " + message);
			}
		};
	}
}

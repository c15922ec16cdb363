package nx.core;

import nx.core.nodes.v01.Reference;

/**
 * Stand-in for the maker's node library: identifying values and telling references apart.
 */
public final class NxExt {

	public static Identify identify(final Object object) {
		return new Identify(object);
	}

	public static boolean isReference(final Object object) {
		return object instanceof Reference;
	}

	public static boolean isNotReference(final Object object) {
		return !isReference(object);
	}

	public static final class Identify {
		private final Object object;

		private Identify(final Object object) {
			this.object = object;
		}

		/**
		 * The stand-in network stores only addressable nodes, so only those can be identified.
		 */
		public Addressable inNetwork(final Network network) {
			if (object instanceof Addressable) {
				return (Addressable) object;
			}
			throw new IllegalArgumentException("Not a node of the network: [" + object + "]");
		}

		public Addressable with(final String uri) {
			return Nodes.define(object).at(uri);
		}
	}
}

/*
 * Copies one node from the client network into a shared cache as a tree whose root holds the node
 * with the given server version. Each child becomes a placeholder marked with an undefined
 * version. If the hook node no longer exists in the client network, its entry is removed from the
 * cache instead.
 */
package nx.sync.internal.syncworker.cache;

import java.util.List;

import nx.core.Addressable;
import nx.core.Nx;
import nx.core.NxExt;
import nx.core.utils.lighttree.ValueNode;
import nx.sync.nodes.v01.VersionedNode;
import nx.versions.VersionedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.UndefinedVersionData;

public class CacheUtils {

	public static final void storeNewVersionInSharedCache(ChainedVersionData serverVersion, SharedSyncCache cache,
			VersionedNetwork clientNetwork) {
		if (Nx.test().ifNode(serverVersion.getHook()).isDefined().in(clientNetwork)) {
			Object newNode = Nx.dereference(Nx.reference(serverVersion.getHook())).in(clientNetwork);
			// Values that are not Addressable are wrapped so they carry the hook URI; otherwise
			// the VersionedNode cast below would fail.
			if (!(newNode instanceof Addressable)) {
				newNode = NxExt.identify(newNode).with(serverVersion.getHook().getURI());
			}
			final ValueNode<VersionedNode> data = new ValueNode<VersionedNode>(new VersionedNode((Addressable) (newNode),
					serverVersion));
			final List<String> children = Nx.getChildrenReferences().ofNode(serverVersion.getHook())
					.in(clientNetwork);
			// Children are stored as references only, not dereferenced, so the cached tree is one
			// level deep.
			for (final String childUri : children) {
				data.addChild(new ValueNode<VersionedNode>(new VersionedNode(Nx.reference(childUri),
						new UndefinedVersionData(Nx.reference(childUri)))));
			}
			cache.put(data);
		} else {
			cache.remove(serverVersion.getHook());
		}
	}

}

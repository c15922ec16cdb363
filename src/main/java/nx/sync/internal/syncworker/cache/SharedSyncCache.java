/*
 * Cache of versioned node trees keyed by URI; lookups are asynchronous and answer with a Maybe
 * through a callback.
 */
package nx.sync.internal.syncworker.cache;

import delight.async.callbacks.ValueCallback;
import delight.functional.Maybe;

import nx.core.Addressable;
import nx.core.utils.lighttree.TreeNode;
import nx.sync.nodes.v01.VersionedNode;

public interface SharedSyncCache {
  
  public void put(TreeNode<VersionedNode> data);
  
  public void get(String uri, ValueCallback<Maybe<TreeNode<VersionedNode>>> callback);
  
  public void remove(Addressable data);
  
}

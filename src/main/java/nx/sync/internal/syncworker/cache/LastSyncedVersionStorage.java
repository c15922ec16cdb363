/*
 * Persists the last synchronized server version of each node inside a versioned network, keyed by
 * a derived storage URI. get reads the stored version, or null if none. put replaces an existing
 * entry or defines a new one. Both write paths are marked not to commit a version.
 */
package nx.sync.internal.syncworker.cache;

import nx.core.ForNetwork;
import nx.core.Nodes;
import nx.core.Nx;
import nx.core.decorators.v01.AddressableValue;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.sync.utils.SyncUtils;
import nx.versions.VersionedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;

public final class LastSyncedVersionStorage {

  public LastSyncedVersionStorage(VersionedNetwork persistedStorage) {
    this.persistedStorage = persistedStorage;
  }

  /**
   * Versions are stored as defined nodes whose decorated value is the ChainedVersionData, which is
   * why get unwraps an AddressableValue.
   */
  final VersionedNetwork persistedStorage;

  public ChainedVersionData get(String forNode) {
    final String versionUri = getVersionUri(forNode);
    if (Nx.test().ifNode(Nx.reference(versionUri)).isDefined().in(persistedStorage)) {
      return (ChainedVersionData) ((AddressableValue) Nx.dereference(Nx.reference(versionUri)).in(persistedStorage))
          .getDecoratedValue();
    } else {
      return null;
    }
  }

  /**
   * Removes every occurrence of the https and http scheme prefixes and prepends the fixed
   * serverversions base. A node under https and the same path under http therefore share one
   * storage key.
   */
  private static final String getVersionUri(String forNode) {
    return new StringBuilder().append("http://serverversions/").append(forNode.replace("https://", "").replace("http://", "")).toString();
  }

  public final void put(String uri, ChainedVersionData version) {
    final String versionUri = getVersionUri(uri);
    if (Nx.test().ifNode(Nx.reference(versionUri)).isDefined().in(persistedStorage)) {
      // An existing entry must be replaced rather than put again, so each node keeps a single
      // stored version.
      persistedStorage.processStatement(SyncUtils.decorateWithDontCommitVersion(
          (AbstractNetworkStatement) ForNetwork.replace().theNode(Nx.reference(Nx.reference(versionUri))).withNode(
              Nodes.define(version).at(versionUri))));
    } else {
      persistedStorage.processStatement(SyncUtils.decorateWithDontCommitVersion(
          (AbstractNetworkStatement) ForNetwork.put().node(Nodes.define(version).at(versionUri))));
    }
  }

}

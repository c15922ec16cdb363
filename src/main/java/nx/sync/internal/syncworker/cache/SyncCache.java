/*
 * Holds the synchronization state of nodes. Each node has a last synchronized server version
 * (persisted), a resolving mark and a commit count. A node counts as received once any version is
 * stored, and as resolved once that version is not the UNRESOLVED marker. isSynchronizing is true
 * while a resolve or at least one commit is in flight. Resolving marks must be added and removed
 * in pairs.
 */
package nx.sync.internal.syncworker.cache;

import java.util.ArrayList;
import java.util.List;

import nx.core.Addressable;
import nx.core.Nx;
import nx.core.nodes.v01.Reference;
import nx.persistence.cache.Unloader;
import nx.versions.NxVersionsExt;
import nx.versions.VersionedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.UndefinedVersionData;

/**
 * This class keeps track of the synchronization state of a Node.
 */
public final class SyncCache implements Unloader {

  public CommitTracker getCommitTracker() {
    return commitTracker;
  }

  public final ChainedVersionData getLastSuccessfullySynchronizedServerVersion(String forNode) {
    return lastSynchronizedVersions.get(forNode);
  }

  /**
   * A node marked unresolved is received but not resolved; a node with a real server version is
   * both.
   */
  public final boolean hasBeenResolved(Addressable forNode) {
    if (hasBeenReceived(forNode)
        && (!getLastSuccessfullySynchronizedServerVersion(forNode.getURI()).equals(UNRESOLVED))) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean hasBeenReceived(Addressable forNode) {
    if (lastSynchronizedVersions.get(forNode.getURI()) != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Storing the marker makes the node count as received, so pullVersions starts from this entry
   * instead of an initial version.
   */
  public final void setNodeUnresolvedFromServer(Addressable node) {
    assert !hasBeenResolved(node) : new StringBuilder().append("A resolved node should not be reset to be unresolved.\n").append(
        "  Node: [").append(node).append("]\n").toString();
    lastSynchronizedVersions.put(node.getURI(), UNRESOLVED);
  }

  public final void setLatestVersionSynchronizedFromServer(Addressable node,
      ChainedVersionData version) {
    assert !(version instanceof UndefinedVersionData);
    assert !NxVersionsExt.isUndefinedVersion(Nx.reference(version)) : new StringBuilder().append("Lastest version received from server should never be set to undefined version.\n").append(
        "  Node: [").append(node).append("]").toString();
    // Version numbers may stay equal or rise but never fall. For example, going from stored
    // version 3 to version 3 or 5 is allowed, but going to 2 fails the assertion.
    assert !hasBeenReceived(node)
        || (getLastSuccessfullySynchronizedServerVersion(node.getURI()).getVersionNumber() <= version.getVersionNumber()) : new StringBuilder().append("Client attempts to reduce version number of last synchronized version.\n").append(
        "  Node has been received: [").append(hasBeenReceived(node)).append("]\n").append(
        "  Version number in cache: [").append(
        getLastSuccessfullySynchronizedServerVersion(node.getURI()).getVersionNumber()).append(
        "]\n").append("  Version number to be set: [").append(version.getVersionNumber()).append(
        "]\n").append("  For node: [").append(node).append("]\n").append(
        "  Version to be injected: [").append(version).append("]\n").append(
        "  Local received version: [").append(
        getLastSuccessfullySynchronizedServerVersion(node.getURI())).append("]").toString();
    lastSynchronizedVersions.put(node.getURI(), version);
  }

  public final boolean isSynchronizing(Reference<?> node) {
    final String uri = node.getURI();
    if (isResolving.contains(uri) || (commitTracker.commitCount(uri) > 0)) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isResolving(Reference<?> node) {
    return isResolving.contains(node.getURI());
  }

  public final void removeFromResolving(Reference<?> node) {
    assert isResolving.contains(node.getURI());
    isResolving.remove(node.getURI());
  }

  public final void addToResolving(Reference<?> node) {
    assert !isResolving.contains(node.getURI());
    isResolving.add(node.getURI());
  }

  public SyncCache(VersionedNetwork persistedStorage) {

    this.lastSynchronizedVersions = new LastSyncedVersionStorage(persistedStorage);
    // A list, not a set; duplicates are kept out only by the assertion in addToResolving.
    isResolving = new ArrayList<String>();
    this.commitTracker = new CommitTracker();
  }

  private final LastSyncedVersionStorage lastSynchronizedVersions;

  /**
   * Tracks which {@linkplain BaseNode Nodes} are currently being resolved.
   */
  private final List<String> isResolving;

  private final CommitTracker commitTracker;

  /**
   * Shared sentinel stored for nodes that were reported but not resolved; hasBeenResolved compares
   * against it with equals.
   */
  private static final ChainedVersionData UNRESOLVED = new UndefinedVersionData(
      Nx.reference("http://localhost/dummyNode"));

}

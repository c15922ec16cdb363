/*
 * Sends commits, version pulls and resolves for the synchronization process over a connection, and
 * records their progress in the process's SyncCache. Each request wraps the caller's callback in
 * an inner callback. On every outcome, that wrapper undoes the bookkeeping added when the request
 * was sent: the commit count or the resolving mark. executeCommit raises the node's commit count
 * before sending, and every CacheCommittCallback branch lowers it once. resolve marks the node as
 * resolving, and every CacheResolveCallback branch clears the mark. Batched reads and writes go
 * through the optional cached connection.
 */
package nx.sync.internal.syncworker.cache;

import delight.async.callbacks.SimpleCallback;

import java.util.ArrayList;
import java.util.List;

import nx.core.Addressable;
import nx.core.Nx;
import nx.core.nodes.v01.Reference;
import nx.core.utils.lighttree.TreeNode;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.cached.CachedConnection;
import nx.sync.cached.SentCallback;
import nx.sync.connections.CommitCallback;
import nx.sync.connections.LocalNetworkConnection;
import nx.sync.connections.PullVersionsCallback;
import nx.sync.connections.VersionedResolveCallback;
import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.SynchronizerCommitCallback;
import nx.sync.nodes.v01.VersionedNode;
import nx.versions.NxVersionsExt;
import nx.versions.nodes.ChainedVersion;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.InitialVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

public class MessageSender {

  /**
   * Retry budget used by commitVersion; with zero, an impossible commit is reported straight to
   * the caller.
   */
  public static final int DEFAULT_RETRIES = 0;

  private class CacheCommittCallback implements CommitCallback {
    @Override
    public void onSuccess(Reference<ChainedVersionData> serverVersion, int newVersionNumber,
        Reference<ChainedVersionData> previousVersion) {
      decrementPendingCommitCount();
      callback.onSuccess(committedVersion, serverVersion, newVersionNumber, previousVersion);
    }

    @Override
    public void onFailure(Throwable caught) {
      decrementPendingCommitCount();
      callback.onFailure(caught);
    }

    @Override
    public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
      decrementPendingCommitCount();
      callback.onUnauthorized(cause, message);
    }

    @Override
    public void onImpossible(ChainedVersionData version, ValidationMessage message) {
      decrementPendingCommitCount();
      // Re-sends the same version with one fewer try. The count was already lowered above, so the
      // new attempt raises it again without double counting.
      if (triesLeft > 0) {
        assert !(true) : "Recommitting should be orchestrated by CommittProcess";
        executeCommit(committedVersion, callback, triesLeft - 1);
      } else {
        callback.onImpossible(version, message);
      }
    }

    @Override
    public void onPredecessorInvalid() {
      decrementPendingCommitCount();
      callback.onPredecessorImpossible(committedVersion);
    }

    @Override
    public void onFirstPullVersionsFromServer() {
      decrementPendingCommitCount();
      callback.onUndoAndPullVersion(committedVersion);
    }

    /**
     * Runs first in every branch, so the node no longer counts as committing when the caller's
     * callback runs.
     */
    private final void decrementPendingCommitCount() {
      process.getSyncCache().getCommitTracker().decrementCommitCount(
          committedVersion.getHook().getURI());
    }

    private final ChainedVersionData committedVersion;

    private final SynchronizerCommitCallback callback;

    private final int triesLeft;

    public CacheCommittCallback(ChainedVersionData version,
        SynchronizerCommitCallback callback, int triesLeft) {
      this.committedVersion = version;
      this.callback = callback;
      this.triesLeft = triesLeft;
    }
  }

  public void commitVersion(ChainedVersionData version,
      SynchronizerCommitCallback callback) {
    executeCommit(version, callback, DEFAULT_RETRIES);
  }

  private void executeCommit(ChainedVersionData version,
      SynchronizerCommitCallback callback, int triesLeft) {

    final Addressable hook = version.getHook();

    // Base version that the commit is built on: the last server version synchronized for this
    // node, or an undefined version if none has been received.
    final ChainedVersionData lastReceivedVersionLocal = process.getSyncCache()
        .getLastSuccessfullySynchronizedServerVersion(version.getHook().getURI());

    // Read before the increment below, so it counts the commits already in flight. For example,
    // with last received version 4 and two commits outstanding, the commit is sent relative to
    // version 4 with offset 2.
    final int count = process.getSyncCache().getCommitTracker().commitCount(hook.getURI());
    final RelativeVersionData lastReceivedVersionReference;
    if (lastReceivedVersionLocal != null) {
      lastReceivedVersionReference = new RelativeVersionData(Nx.reference(lastReceivedVersionLocal), count);
    } else {
      lastReceivedVersionReference = new RelativeVersionData(Nx.reference(NxVersionsExt.undefinedVersion(Nx
          .reference(version.getHook()))), count);
    }

    // Must happen before connection.commit, because the callback can only decrement a count that
    // already exists.
    process.getSyncCache().getCommitTracker().incrementCommitCount(hook.getURI());

    connection.commit(version, lastReceivedVersionReference,
        new CacheCommittCallback(version, callback, triesLeft));

  }

  private class CacheReceiveCallback implements PullVersionsCallback {
    @Override
    public void onNewVersions(List<ChainedVersionData> serverVersions,
        List<TreeNode<VersionedNode>> resolvedChildren) {

      final ChainedVersion lastReceivedServerVersion = process.getSyncCache()
          .getLastSuccessfullySynchronizedServerVersion(nodeId.getURI());

      // If the reply contains any version at or below the last one received, the whole batch is
      // rejected as stale. For example, with last received 5, a reply of [6, 7] passes, but [5, 6]
      // triggers onNewerVersionsAlreadyReceived.
      for (ChainedVersionData serverVersion : serverVersions) {
        if ((lastReceivedServerVersion != null)
            && (serverVersion.getVersionNumber() <= lastReceivedServerVersion.getVersionNumber())) {
          callback.onNewerVersionsAlreadyReceived();
          return;
        }
      }
      // After the check above, this filter keeps every version. An empty reply therefore produces
      // no processed versions and is reported as unchanged.
      final List<ChainedVersionData> processedVersions = new ArrayList<ChainedVersionData>(serverVersions.size());
      for (ChainedVersionData version : serverVersions) {
        if ((lastReceivedServerVersion == null)
            || (lastReceivedServerVersion.getVersionNumber() < version.getVersionNumber())) {
          processedVersions.add(version);
        }
      }
      if (processedVersions.size() == 0) {
        callback.onUnchanged();
        return;
      }
      callback.onNewVersions(processedVersions, resolvedChildren);
    }

    @Override
    public void onFailure(Throwable t) {
      callback.onFailure(t);
    }

    @Override
    public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
      callback.onUnauthorized(cause, message);
    }

    private final Reference<?> nodeId;

    private final PullVersionsCallbackFromCache callback;

    public CacheReceiveCallback(Reference<?> nodeId, PullVersionsCallbackFromCache callback) {
      this.nodeId = nodeId;
      this.callback = callback;
    }

    @Override
    public void onUnchanged() {
      callback.onUnchanged();
    }
  }

  public boolean anyWriteMessagesPendingFor(Addressable forNode) {
    // Reads pending write responses from the direct connection's state, not from the commit
    // tracker.
    return connection.getState().commitResponsesPendingForNode(forNode);
  }

  public void pullVersions(Addressable forNode,
      final PullVersionsCallbackFromCache callback) {

    final Object lastSuccessfullySynchronizedServerVersion;
    // Unknown nodes are pulled from an initial version, so the server sends the complete history.
    // Otherwise the pull starts after the last synchronized version, which is cast to Addressable
    // to build the reference.
    if (process.getSyncCache().hasBeenReceived(forNode)) {
      lastSuccessfullySynchronizedServerVersion = process.getSyncCache()
          .getLastSuccessfullySynchronizedServerVersion(forNode.getURI());
    } else {
      lastSuccessfullySynchronizedServerVersion = new InitialVersionData(Nx.reference(forNode));
    }

    connection
        .pullVersions(forNode, Nx.reference((Addressable) lastSuccessfullySynchronizedServerVersion),
            new CacheReceiveCallback(Nx.reference(forNode), callback));

  }

  public MessageSender(LocalNetworkConnection connection, CachedConnection cachedConnection,
      SynchronizationProcess process) {
    assert connection != null : "Connection should not be <null>";
    assert process != null;
    this.connection = connection;
    this.cachedConnection = cachedConnection;
    this.process = process;
  }

  private final LocalNetworkConnection connection;

  private final CachedConnection cachedConnection;

  private final SynchronizationProcess process;

  private class CacheResolveCallback<GType extends Addressable> implements
      VersionedResolveCallback<GType> {
    @Override
    public void onResolve(TreeNode<VersionedNode> versions) {
      // The resolved tree's root must be the node this callback was created for.
      assert Nx.reference(versions.getValue().getNode()).equals(node);
      removeFromResolving();
      callback.onResolve(versions);
    }

    /**
     * Called in every outcome, so a failed or unauthorized resolve can be requested again without
     * tripping the isResolving assertion in resolve.
     */
    private void removeFromResolving() {
      process.getSyncCache().removeFromResolving(node);
    }

    @Override
    public void onFailure(Throwable t) {
      removeFromResolving();
      callback.onFailure(t);
    }

    @Override
    public void onUndefined(Reference<?> undefinedNode) {
      assert undefinedNode != null : "Communicated undefined node cannot be <null>";
      assert undefinedNode.equals(node);
      removeFromResolving();
      callback.onUndefined(undefinedNode);
    }

    @Override
    public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
      removeFromResolving();
      callback.onUnauthorized(cause, message);
    }

    public CacheResolveCallback(Reference<?> node, VersionedResolveCallback<GType> callback) {
      this.node = node;
      this.callback = callback;
    }

    final Reference<?> node;

    private final VersionedResolveCallback<GType> callback;
  }

  public <GPType extends Addressable> void resolve(Reference<GPType> node,
      VersionedResolveCallback<Addressable> callback) {
    // Only one resolve per node may be in flight; the resolving mark added here is cleared by the
    // callback.
    assert !process.getSyncCache().isResolving(node) : "Resolve should not be called if cache has already submitted a resolving message.";
    process.getSyncCache().addToResolving(node);
    connection.resolve(node, new CacheResolveCallback<Addressable>(node, callback));
  }

  /**
   * Returns immediately when there is no cached connection. A send failure is rethrown as a
   * RuntimeException inside the sent callback, and success needs no action.
   */
  public void sendWriteMessagesToServer() {
    if (cachedConnection == null) {
      return;
    }
    cachedConnection.writeToServer(new SentCallback() {
      @Override
      public void onFailure(Throwable t) {
        throw new RuntimeException(t);
      }

      @Override
      public void onAllSuccessfullySentAndReceived() {
      }

    });
  }

  /**
   * Without a cached connection there is nothing to flush, so success is reported immediately;
   * otherwise success waits until all messages are sent and answered.
   */
  public void sendReadMessagesToServer(final SimpleCallback callback) {
    if (cachedConnection == null) {
      callback.onSuccess();
      return;
    }
    cachedConnection.readFromServer(new SentCallback() {
      @Override
      public void onFailure(Throwable t) {
        callback.onFailure(t);
      }

      @Override
      public void onAllSuccessfullySentAndReceived() {
        callback.onSuccess();
      }
    });
  }
}

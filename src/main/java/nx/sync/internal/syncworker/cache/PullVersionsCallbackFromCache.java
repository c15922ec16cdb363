package nx.sync.internal.syncworker.cache;

import nx.sync.connections.PullVersionsCallback;

/**
 * MessageSender passes only versions newer than the last synced one through onNewVersions.
 */
public interface PullVersionsCallbackFromCache extends PullVersionsCallback {

  /**
   * Invoked when the server sent a version that is not newer than the last version already received.
   */
  void onNewerVersionsAlreadyReceived();

}

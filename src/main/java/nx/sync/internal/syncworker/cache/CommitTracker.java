/*
 * Counts in-flight commits per node URI. A URI is present in the map only while its count is
 * positive: incrementing adds or raises the entry, and decrementing to zero removes it. This keeps
 * isCommitPending and getAllPendingCommits equal to "any URI with a commit in flight".
 */
package nx.sync.internal.syncworker.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Counts the commits in flight per node URI.
 */
public class CommitTracker {

  /**
   * Absent URIs count as zero, so a URI is never stored with count zero.
   */
  public int commitCount(String uri) {
    return !isCommitting.containsKey(uri) ? 0 : isCommitting.get(uri);
  }

  public boolean isCommitPending() {
    if (isCommitting.size() > 0) {
      return true;
    } else {
      return false;
    }
  }

  public Set<String> getAllPendingCommits() {
    return isCommitting.keySet();
  }

  public void incrementCommitCount(String uri) {
    final int count = commitCount(uri);
    isCommitting.put(uri, count + 1);
    assert ((count + 1) == commitCount(uri));
  }

  /**
   * For example, after two increments for a URI, one decrement stores 1 and a second removes the
   * key. Decrementing an absent URI breaks the non-negative rule and is caught only by the
   * assertion.
   */
  public void decrementCommitCount(String uri) {
    final int count = commitCount(uri);
    assert ((count - 1) >= 0) : "commitCount should never be decremented to less than 0.";
    if ((count - 1) == 0) {
      isCommitting.remove(uri);
    } else {
      isCommitting.put(uri, count - 1);
    }
    assert ((count - 1) == commitCount(uri));
  }

  /**
   * Tracks which {@linkplain BaseNode Nodes} are currently being committed.
   */
  private final Map<String, Integer> isCommitting = new HashMap<String, Integer>();

}

/*
 * Callback for clearing a node's versions, reporting how many were cleared or the failure.
 */
package nx.sync.connections;

import nx.sync.utils.LocalCallback;
import nx.versions.ClearVersionsCallback;

public interface ConnectionClearVersionsCallback extends LocalCallback, ClearVersionsCallback {
	void onSuccess(int noOfClearedVersions);
	
	@Override
	void onFailure(Throwable t);
}

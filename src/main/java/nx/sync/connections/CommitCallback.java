package nx.sync.connections;

import nx.core.nodes.v01.Reference;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.utils.LocalCallback;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * Callback for a commit; exactly which of these methods fires depends on the connection that runs
 * the commit.
 */
public interface CommitCallback extends LocalCallback {
	void onSuccess(Reference<ChainedVersionData> serverVersion, int newVersionNumber,
			Reference<ChainedVersionData> previousVersion);
	
	/**
	 * The pushed version is not valid as is
	 *  <li> due to business validation
	 *  <li> or the version is outdated
	 */
	void onImpossible(ChainedVersionData version, ValidationMessage message);
	
	/**
	 * Raised when the version the commit builds on is not accepted as its predecessor.
	 */
	void onPredecessorInvalid();
	
	void onFirstPullVersionsFromServer();

	@Override
	void onFailure(Throwable caught);
}

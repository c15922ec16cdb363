package nx.sync.connections;

import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.VersionConflictType;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * Exactly how many methods fire per validation depends on the connection that runs it.
 */
public interface ValidateCallback {
	void onAllValid();
	
	/**
	 * The step at the given index is outdated.
	 */
	void onOutdatedStep(final int stepIndex, final VersionConflictType versionConflictType);
	
	/**
	 * The step at the given index cannot be applied.
	 */
	void onImpossibleStep(int stepIndex, ChainedVersionData version,
			final ValidationMessage message);
	

	/**
	 * Validation itself failed.
	 */
	void onFailure(Throwable t);
}

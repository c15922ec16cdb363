package nx.sync.connections;

import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

public interface ValidationStep {
	ChainedVersionData getVersion();
	
	/**
	 * May be used to check if version is outdated
	 */
	RelativeVersionData getClientsLastReceivedVersionFromServer();
}

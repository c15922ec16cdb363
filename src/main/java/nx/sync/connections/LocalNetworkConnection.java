package nx.sync.connections;

import java.util.List;

import nx.core.Addressable;
import nx.core.nodes.v01.Reference;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

/**
 * The connection a client uses to reach the server; decorators wrap it and pass calls through.
 */
public interface LocalNetworkConnection {
 
	/**
	 * Provides information about pending commit responses.
	 */
	ConnectionState getState();

	/**
	 * Commits a version, calling back with the server version.
	 */
	void commit(ChainedVersionData version, RelativeVersionData lastReceivedVersion, CommitCallback callback);

	/**
	 * Validates the given steps.
	 */
	void validate(List<ValidationStep> steps, ValidateCallback callback);

	/**
	 * Pulls the versions of a node following the last received version.
	 */
	void pullVersions(Addressable forNode, Reference<ChainedVersionData> lastReceivedVersion,
			PullVersionsCallback callback);

	/** 
	 * Clears the versions of a node, keeping the given number of versions.
	 */
	void clearVersions(Addressable forNode, int noOfVersionsToKeep, ConnectionClearVersionsCallback callback);
	
	/**
	 * Resolves the referenced node together with its versions.
	 */
	<GPType extends Addressable> void resolve(Reference<GPType> node, VersionedResolveCallback<Addressable> callback);
}

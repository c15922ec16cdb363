/*
 * Decorates a connection so that data crossing it goes through a serialize-and-deserialize round
 * trip. Requests reserialize their arguments before forwarding. validate, commit and pullVersions
 * also wrap the caller's callback in a private class that reserializes the callback's arguments
 * before passing them on. resolve and clearVersions reserialize only their request arguments and
 * hand over the caller's callback unwrapped, and getState is forwarded as is.
 */
package nx.sync.connections;

import static mx.gwtutils.tests.SerializableTester.reserialize;

import java.util.List;

import mx.gwtutils.GwtIncompatible;

import nx.core.Addressable;
import nx.core.nodes.v01.Reference;
import nx.core.utils.lighttree.TreeNode;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.VersionConflictType;
import nx.sync.nodes.v01.VersionedNode;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

/**
 * Passes data through Java serialization, to test that it is serializable.
 */
@GwtIncompatible("Relies on Java JRE serialization")
public class SerializingConnection implements LocalNetworkConnection {
	private final LocalNetworkConnection decoratedConnection;
	
	@Override
	public ConnectionState getState() {
		return decoratedConnection.getState();
	}

	private final static class SerializingValidateCallback implements ValidateCallback {
		
		private final ValidateCallback decorated;

		@Override
		public void onAllValid() {
			// Carries no data, so it is forwarded without any round trip.
			decorated.onAllValid();
		}

		@Override
		public void onImpossibleStep(final int stepIndex, final ChainedVersionData version, final ValidationMessage message) {
			// stepIndex is autoboxed to pass through reserialize and unboxed on return; version
			// and message each make their own round trip.
			decorated.onImpossibleStep(reserialize(stepIndex), reserialize(version), reserialize(message));
		}

		@Override
		public void onFailure(final Throwable t) {
			decorated.onFailure(reserialize(t));
		}

		public SerializingValidateCallback(final ValidateCallback decorated) {
			super();
			this.decorated = decorated;
		}

		@Override
		public void onOutdatedStep(final int stepIndex, final VersionConflictType versionConflictType) {
			decorated.onOutdatedStep(reserialize(stepIndex), reserialize(versionConflictType));
		}
	}
	
	@Override
	public void validate(List<ValidationStep> steps, ValidateCallback callback) {
		// Only the reserialized list is forwarded, and the caller's callback is wrapped so that
		// results come back through the same kind of round trip.
		final List<ValidationStep> reserialized = reserialize(steps);
		decoratedConnection.validate(reserialized, new SerializingValidateCallback(callback));
	}

	/**
	 * Wraps the caller's commit callback: outcomes carrying data are reserialized, and the
	 * argument-free ones are forwarded directly.
	 */
	private final static class SerializingPushCallback implements CommitCallback {
		private final CommitCallback decoratedCallback;

		@Override
		public void onSuccess(Reference<ChainedVersionData> serverVersion, int newVersionNumber,
				Reference<ChainedVersionData> previousVersion) {
			// Both references make separate round trips; newVersionNumber is an int and is passed
			// on as is.
			final Reference<ChainedVersionData> reserializedServerVersion = reserialize(serverVersion);
			final Reference<ChainedVersionData> reserializedPreviousVersion = reserialize(previousVersion);
			decoratedCallback.onSuccess(reserializedServerVersion, newVersionNumber, reserializedPreviousVersion);
		}

		@Override
		public void onFailure(Throwable caught) {
			// The throwable makes the round trip like any other data, together with what it
			// references, such as its cause.
			final Throwable reserialized = reserialize(caught);
			decoratedCallback.onFailure(reserialized);
		}

		@Override
		public void onImpossible(ChainedVersionData version, ValidationMessage message) {
			final ChainedVersionData reserialized = reserialize(version);
			final ValidationMessage reserializedMessage = reserialize(message);
			decoratedCallback.onImpossible(reserialized, reserializedMessage);
		}

		public SerializingPushCallback(final CommitCallback decoratedCallback) {
			super();
			this.decoratedCallback = decoratedCallback;
		}

		@Override
		public void onPredecessorInvalid() {
			decoratedCallback.onPredecessorInvalid();
		}

		@Override
		public void onFirstPullVersionsFromServer() {
			decoratedCallback.onFirstPullVersionsFromServer();
		}

		@Override
		public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
			// The cause and the message string both make the round trip.
			decoratedCallback.onUnauthorized(reserialize(cause), reserialize(message));
		}
	}
	
	@Override
	public void commit(ChainedVersionData version, RelativeVersionData lastReceivedVersion, CommitCallback callback) {	
		final ChainedVersionData reserialized = reserialize(version);
		// Only the version is reserialized; lastReceivedVersion goes to the decorated connection
		// as passed.
		decoratedConnection.commit(reserialized, lastReceivedVersion, new SerializingPushCallback(callback));
	}

	private final static class SerializingPullCallback implements PullVersionsCallback {
		private final PullVersionsCallback decoratedPullCallback;
		

		@Override
		public void onNewVersions(final List<ChainedVersionData> versions, final List<TreeNode<VersionedNode>> resolvedChildren) {
			// Each list makes its own round trip before reaching the caller's callback.
			decoratedPullCallback.onNewVersions(reserialize(versions), reserialize(resolvedChildren));
		}

		@Override
		public void onFailure(Throwable t) {
			decoratedPullCallback.onFailure(reserialize(t));
		}

		public SerializingPullCallback(final PullVersionsCallback decoratedPullCallback) {
			super();
			this.decoratedPullCallback = decoratedPullCallback;
		}

		@Override
		public void onUnchanged() {
			decoratedPullCallback.onUnchanged();
		}

		@Override
		public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
			decoratedPullCallback.onUnauthorized(reserialize(cause), reserialize(message));
		}
	}

	@Override
	public void pullVersions(Addressable forNode, Reference<ChainedVersionData> lastReceivedVersion,
			PullVersionsCallback callback) {
		// Both the node and the last received reference are reserialized before forwarding.
		final Addressable reserializedForNode = reserialize(forNode);
		final Reference<ChainedVersionData> reserializedLastReceivedVersion = reserialize(lastReceivedVersion);
		decoratedConnection.pullVersions(reserializedForNode, reserializedLastReceivedVersion, new SerializingPullCallback(callback));
	}

	public SerializingConnection(LocalNetworkConnection decoratedConnection) {
		super();
		this.decoratedConnection = decoratedConnection;
	}
	
	@Override
	public <GPType extends Addressable> void resolve(final Reference<GPType> node, final VersionedResolveCallback<Addressable> callback) {
		// Only the reference is reserialized. Results reach the caller's callback directly,
		// without a round trip.
		decoratedConnection.resolve(reserialize(node), callback);
	}

	@Override
	public void clearVersions(Addressable forNode, int noOfVersionsToKeep,
			ConnectionClearVersionsCallback callback) {
		// noOfVersionsToKeep is boxed for its round trip. The callback is passed through
		// unwrapped, so cleared counts and failures skip serialization.
		decoratedConnection.clearVersions(reserialize(forNode), reserialize(noOfVersionsToKeep), callback);
		
	}
}

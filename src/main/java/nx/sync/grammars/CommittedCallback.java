/*
 * Callbacks that report how committing a version ended: success with the local and server
 * versions, an authorization denial, a general failure, or an impossible version. The default
 * onImpossible builds the validation message for the version's statement into an exception and
 * passes it to onFailure, so a subclass only has to override onImpossible for separate handling.
 */
package nx.sync.grammars;

import nx.core.nodes.v01.Reference;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.InvalidAuthorizationCause;
import nx.versions.nodes.v01.ChainedVersionData;

public abstract class CommittedCallback {

	/**
	 * A shared instance that ignores all four outcomes, including failures.
	 */
	public static final CommittedCallback EMPTY = new CommittedCallback() {

		@Override
		public void onSuccessfullyCommitted(final ChainedVersionData localVersion,
				final Reference<ChainedVersionData> serverVersion) {

		}

		@Override
		public void onUnauthorized(final InvalidAuthorizationCause cause, final String message) {

		}

		@Override
		public void onFailure(final Throwable t) {

		}

		@Override
		public void onImpossible(final ChainedVersionData impossibleVersion, final ValidationMessage message) {

		}
	};

	public abstract void onSuccessfullyCommitted(ChainedVersionData localVersion,
			Reference<ChainedVersionData> serverVersion);

	public abstract void onUnauthorized(InvalidAuthorizationCause cause, String message);

	public abstract void onFailure(Throwable t);

	public void onImpossible(final ChainedVersionData impossibleVersion, final ValidationMessage message) {
		onFailure(new Exception(message.asMessage(impossibleVersion.getDoStatement())));
	}

}

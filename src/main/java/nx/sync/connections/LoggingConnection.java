/*
 * Decorates a connection so that each request, and each callback outcome it produces, is recorded
 * as a line of text in an in-memory log. Each method except getState adds a request line and then
 * forwards to the decorated connection. Except for validate, it forwards with a callback wrapper
 * that logs the outcome before passing the same arguments on to the caller's callback. A request
 * entry is therefore added before any entry for its result. getState is forwarded without logging.
 * Entries can be read or cleared.
 */
package nx.sync.connections;

import java.util.List;

import nx.core.Addressable;
import nx.core.nodes.v01.Reference;
import nx.core.utils.Log;
import nx.core.utils.Logging;
import nx.core.utils.lighttree.TreeNode;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.nodes.v01.VersionedNode;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

/**
 * Does not log stack traces.
 */
public class LoggingConnection implements LocalNetworkConnection, Logging {
	private final LocalNetworkConnection decorated;
	/**
	 * getLog returns this same object, so whoever holds it sees new entries and may clear them.
	 */
	private final Log log = new Log();

	/**
	 * Empties the shared log, so entries from earlier calls no longer appear.
	 */
	public void clearLog() {
		log.clear();
	}

	@Override
	public ConnectionState getState() {
		return decorated.getState();
	}

	@Override
	public void validate(final List<ValidationStep> steps, final ValidateCallback callback) {
		// Logs the steps list through its string form. The caller's callback goes to the decorated
		// connection unwrapped, so validation results are not logged.
		log.add("validate(stpes:" + steps + ")");
		decorated.validate(steps, callback);
	}

	@Override
	public void commit(final ChainedVersionData version, final RelativeVersionData lastReceivedVersion,
			final CommitCallback callback) {
		log.add("commit(version:" + version + ", lastReceivedVersion: " + lastReceivedVersion + ")");
		// Each wrapper method logs its outcome and then forwards the identical arguments, so the
		// caller sees the decorated connection's results unchanged.
		decorated.commit(version, lastReceivedVersion, new CommitCallback() {
			@Override
			public void onSuccess(Reference<ChainedVersionData> serverVersion, int newVersionNumber,
					Reference<ChainedVersionData> previousVersion) {
				log.add("commit.onSuccess(serverVersion:" + serverVersion + ", newVersionNumber:" + newVersionNumber
						+ ", previousVersion:" + previousVersion);
				callback.onSuccess(serverVersion, newVersionNumber, previousVersion);
			}

			@Override
			public void onFailure(Throwable caught) {
				// Logs only the throwable's string form, not its stack trace.
				log.add("commit.onFailure(Exception:" + caught + ")");
				callback.onFailure(caught);
			}

			@Override
			public void onImpossible(ChainedVersionData version, ValidationMessage message) {
				log.add("commit.onImpossible(version:" + version + ", message:" + message + ")");
				callback.onImpossible(version, message);
			}

			@Override
			public void onPredecessorInvalid() {
				log.add("commit.onPredecessorInvalid");
				callback.onPredecessorInvalid();
			}

			@Override
			public void onFirstPullVersionsFromServer() {
				log.add("commit.onFirstPullVersionsFromServer");
				callback.onFirstPullVersionsFromServer();
			}

			// Inherited from LocalCallback, so unauthorized results are logged and forwarded as
			// well.
			@Override
			public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
				log.add("commit.onUnauthorized(" + cause + ": " + message + ")");
				callback.onUnauthorized(cause, message);
			}
		});
	}

	@Override
	public void pullVersions(final Addressable forNode, final Reference<ChainedVersionData> lastReceivedVersion,
			final PullVersionsCallback callback) {
		log.add("pullVersions(forNode:" + forNode + ", lastReceivedVersion:" + lastReceivedVersion + ")");
		decorated.pullVersions(forNode, lastReceivedVersion, new PullVersionsCallback() {
			@Override
			public void onNewVersions(List<ChainedVersionData> versions,
					List<TreeNode<VersionedNode>> resolvedChildren) {
				log.add("pullVersion.onNewVersions(version:" + versions + ")");
				callback.onNewVersions(versions, resolvedChildren);
			}

			@Override
			public void onUnchanged() {
				// onUnchanged carries no arguments, so the entry names the node from the request
				// instead.
				log.add("pullVersions.onUnchanged(forNode:" + forNode + ", nodeIds: )");
				callback.onUnchanged();
			}

			@Override
			public void onFailure(Throwable t) {
				// Throwable.getMessage may return null, in which case the entry reads
				// onFailure(null).
				log.add("pullVersions.onFailure(" + t.getMessage() + ")");
				callback.onFailure(t);
			}

			@Override
			public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
				log.add("pullVersions.onUnauthorized(" + cause + ": " + message + ")");
				callback.onUnauthorized(cause, message);
			}
		});
	}

	@Override
	public <GPType extends Addressable> void resolve(final Reference<GPType> node,
			final VersionedResolveCallback<Addressable> callback) {
		log.add("resolve(node:" + node + ")");
		// The request reference is logged here and again on failure from the captured node, while
		// onUndefined logs the reference that the result itself carries.
		decorated.resolve(node, new VersionedResolveCallback<Addressable>() {
			@Override
			public void onResolve(TreeNode<VersionedNode> versions) {
				log.add("resolve.onResolve(" + versions + ")");
				callback.onResolve(versions);
			}

			@Override
			public void onFailure(Throwable t) {
				log.add("resolve.onFailure(node:" + node + ", exception:" + t.getMessage());
				callback.onFailure(t);
			}

			@Override
			public void onUndefined(Reference<?> node) {
				log.add("resolve.onUndefined(" + node + ")");
				callback.onUndefined(node);
			}

			@Override
			public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
				log.add("resolve.onUnauthorized(" + cause + ": " + message + ")");
				callback.onUnauthorized(cause, message);
			}
		});
	}

	@Override
	public void clearVersions(Addressable forNode, int noOfVersionsToKeep,
			ConnectionClearVersionsCallback callback) {
		log.add("clearVersions(node:" + forNode + ")");
		// Only the node is logged for the request; noOfVersionsToKeep is passed on but does not
		// appear in the entry.
		decorated.clearVersions(forNode, noOfVersionsToKeep, new ConnectionClearVersionsCallback() {

			@Override
			public void onSuccess(int noOfClearedVersions) {
				log.add("clearVersions.onSuccess(" + noOfClearedVersions + ")");
				callback.onSuccess(noOfClearedVersions);
			}

			@Override
			public void onFailure(Throwable t) {
				log.add("clearVersions.onFail(" + t.getMessage() + ")");
				callback.onFailure(t);
			}
			
			@Override
			public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
				log.add("clearVersions.onUnauthorized(" + cause + ": " + message + ")");
				callback.onUnauthorized(cause, message);
			}
		});
	}

	public LoggingConnection(LocalNetworkConnection decorated) {
		super();
		this.decorated = decorated;
	}

	public List<String> getLogEntries() {
		return log.getEntries();
	}

	public Log getLog() {
		return log;
	}
}

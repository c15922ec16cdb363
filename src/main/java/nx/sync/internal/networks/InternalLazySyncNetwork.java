/*
 * Wraps a SynchronizedNetwork and changes only synchronize. A node the wrapped network does not
 * define is synchronized at once. A node it does define gets an immediate UNCHANGED reply, and its
 * URI is queued in a set. performSynchronizations later starts a real sync for every queued URI
 * and joins their outcomes with a latch, then empties the queue. Statements, version calls and the
 * sync manager are forwarded unchanged.
 */
package nx.sync.internal.networks;

import delight.async.flow.CallbackLatch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nx.core.Addressable;
import nx.core.Network;
import nx.core.Nx;
import nx.core.domain.Version;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.nodes.v01.Reference;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.LazySyncNetwork;
import nx.sync.SyncManager;
import nx.sync.SynchronizedNetwork;
import nx.sync.grammars.CommittedCallback;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.grammars.WhenSynchronized;
import nx.versions.nodes.ChainedVersion;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * Defers the synchronization of nodes that are already defined locally until
 * performSynchronizations is called.
 */
public class InternalLazySyncNetwork implements LazySyncNetwork {
	
	private final SynchronizedNetwork decorated;
	/**
	 * Queued URIs; as a set, a node requested several times before performSynchronizations is
	 * synchronized once.
	 */
	private final Set<String> scheduledSynchronizations;
	
	@Override
	public void performSynchronizations(final SynchronizationCallback whenSynced) {
		// The latch is sized to the queue at this moment, e.g. three queued URIs need three
		// reports before onCompleted fires, and any failure goes to onFailed.
		final CallbackLatch callbackJoiner = new CallbackLatch(scheduledSynchronizations.size()) {
			@Override
			public void onFailed(final Throwable t) {
				whenSynced.onFailure(t);
			}
			
			public void onCompleted() {
				whenSynced.onAllSynchronizationsSuccessfullyPerformed();
			}
		};
		for (final String nodeUri : scheduledSynchronizations) {
			// Each sync goes to the wrapped network, so it is not queued again by this class.
			decorated.synchronize(Nx.reference(nodeUri), new WhenSynchronized() {
				
				@Override
				public void thenDo(Object node, SynchronizationResult result) {
					callbackJoiner.registerSuccess();
				}
				
				@Override
				public void onFailure(Throwable t) {
					callbackJoiner.registerFail(t);
				}

				@Override
				public void onUndefined(Reference<?> node) {
					// A node the remote side does not define still counts as a success for the
					// batch.
					callbackJoiner.registerSuccess();
				}
				
				@Override
				public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
					// A refusal counts as a failure, wrapped in an Exception carrying only the
					// message.
					callbackJoiner.registerFail(new Exception(message));
				}
				
			}); 
		}
		// The queue is emptied after every sync has been started; URIs queued afterwards form the
		// next batch.
		scheduledSynchronizations.clear();
	}
	
	public InternalLazySyncNetwork(SynchronizedNetwork decorated) {
		this.decorated = decorated;
		scheduledSynchronizations = new HashSet<String>();
	}

	@Override
	public <GPResult extends Version<?>, GPNetwork extends Network> void processStatement(
			AbstractNetworkStatement<GPResult, GPNetwork> statement, CommittedCallback callback) {
		// The callback is passed on, so it hears how the commit ends.
		decorated.processStatement(statement, callback);
	}

	@Override
	public void synchronize(Reference<?> node, WhenSynchronized callback) {
		// Only nodes missing from the wrapped network are synchronized at once, because without a
		// local copy there is nothing to serve.
		if (!Nx.test().ifNode(node).isDefined().in(this.decorated)) {
			decorated.synchronize(node, callback);
			return;
		}
		
		this.scheduledSynchronizations.add(node.getURI());
		// The caller hears UNCHANGED at once, before any remote contact; the real outcome is
		// reported only through performSynchronizations.
		callback.thenDo(node, SynchronizationResult.UNCHANGED);
	}

	@Override
	public SyncManager getSyncManager() {
		return decorated.getSyncManager();
	}

	@Override
	public List<ChainedVersionData> pullVersionsForNode(Addressable forNode, Reference<?> fromVersion, Reference<?> toVersion) {
		return decorated.pullVersionsForNode(forNode, fromVersion, toVersion);
	}
	
	@Override
	public List<ChainedVersionData> pullVersionsForNode(Addressable forNode, ChainedVersionData fromVersion, ChainedVersionData toVersion) {
		return decorated.pullVersionsForNode(forNode, fromVersion, toVersion);
	}

	@Override
	public ChainedVersionData getLatestVersionForNode(Addressable node) {
		return decorated.getLatestVersionForNode(node);
	}
	
	@Override
	public boolean hasVersions(Addressable node) {
		return decorated.hasVersions(node);
	}

	@Override
	public ValidationMessage undoVersion(Version<?> versionParam) {
		return decorated.undoVersion(versionParam);
	}

	@Override
	public ValidationMessage undoPossible(Version<?> versionParam) {
		return decorated.undoPossible(versionParam);
	}

	@Override
	public void appendVersion(Addressable node, ChainedVersion version) {
		decorated.appendVersion(node, version);
	}

	@Override
	public <GPResult, GPNetwork extends Network> GPResult processStatement(
			AbstractNetworkStatement<GPResult, GPNetwork> statement) {
		return decorated.processStatement(statement);
	}

	@Override
	public boolean removeVersion(Version<?> version) {
		return decorated.removeVersion(version);
	}


}

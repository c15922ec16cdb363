/*
 * Wraps a SynchronizedNetwork and triggers a background sync when a node is read but the wrapped
 * network holds no full copy of it. Every statement is first translated in
 * prepareToCommitStatement. For retrieving statements outside a fixed list of query types, the
 * hook node is passed to scheduleSync, which syncs it if it is missing or only a reference. Each
 * sync runs as a step on the ThreadSpace and goes through this wrapper, while isResolving marks
 * URIs whose sync is running. A SoftSyncEvents listener, registered on the sync manager in the
 * constructor, clears those marks when a node is synchronized or conflicted. Temporary nodes are
 * never synchronized.
 */
package nx.sync.internal.networks;

import delight.async.callbacks.SimpleCallback;
import delight.concurrency.schedule.Step;
import delight.concurrency.schedule.ThreadSpace;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mx.gwtutils.Preconditions;

import nx.core.Addressable;
import nx.core.ForNetwork;
import nx.core.Network;
import nx.core.Nx;
import nx.core.NxExt;
import nx.core.decorators.v01.TemporaryAddressableDecorator;
import nx.core.domain.InternalNetwork;
import nx.core.domain.Version;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.nodes.v01.Reference;
import nx.core.statements.IsModifiying;
import nx.core.statements.IsRetrieving;
import nx.core.statements.v01.ExtractStatement;
import nx.core.statements.v01.FindStatement;
import nx.core.statements.v01.GetNodeIdStatement;
import nx.core.statements.v01.GetNodeReferenceStatement;
import nx.core.statements.v01.GetOwnerStatement;
import nx.core.statements.v01.IsDefinedStatement;
import nx.core.statements.v01.IsReferenceStatement;
import nx.core.statements.v01.MatchesStatement;
import nx.persistence.NxPersistenceExt;
import nx.persistence.RetrievingStatement;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.NxSync;
import nx.sync.SyncManager;
import nx.sync.SynchronizationEvents;
import nx.sync.SynchronizedNetwork;
import nx.sync.grammars.CommittedCallback;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.grammars.WhenSynchronized;
import nx.versions.nodes.ChainedVersion;
import nx.versions.nodes.v01.ChainedVersionData;

public class InternalSoftAutoSyncNetwork implements SoftAutoSyncNetwork {
	
	/**
	 * Wrapped network; it receives the translated statements and supplies the sync manager the
	 * listener attaches to.
	 */
	private final SynchronizedNetwork decoratedNetwork;
	/**
	 * URIs with a sync in progress. The sync issues statements back through this wrapper, and
	 * these marks stop those statements from starting the same sync again.
	 */
	private final Set<String> isResolving;
	/**
	 * Sync steps are queued here and processed right after being added.
	 */
	private final ThreadSpace threadSpace;
	
	private void scheduleSync(final Addressable node) {
		if (node instanceof TemporaryAddressableDecorator) {
			return;
		}
		
		// The lookup goes to the wrapped network directly, so it cannot itself trigger another
		// sync.
		final Object localNode = decoratedNetwork.processStatement(ForNetwork.getNode().withId(node.getURI()));
		if (localNode == null || (localNode instanceof Reference<?>)) {
			performSync(node, new SimpleCallback() {
				// Nothing else is needed on success, because the caller's statement is forwarded
				// regardless.
				@Override
				public void onSuccess() {
					
				}
				@Override
				public void onFailure(final Throwable message) {
					// The error is thrown from the callback, so it surfaces wherever the sync
					// reports failure, not in the original caller.
					throw new RuntimeException("Could not load node [" + node + "] because [" + message + "]");
				}
			});
		}
	}
	
	private void performSync(final Addressable node, final SimpleCallback callback) {
		// A node already resolving returns at once without calling the callback, so that callback
		// never hears of this request.
		if (isResolving.contains(node.getURI())) {
			return;
		}
		
		if (node instanceof TemporaryAddressableDecorator) {
			return;
		}
		
		final Object nodeBeforeResolve = decoratedNetwork.processStatement(ForNetwork.getNode().withId(node.getURI()));
		// If the node now exists as more than a reference, success is reported and no sync is
		// started.
		if (nodeBeforeResolve != null && NxExt.isNotReference(nodeBeforeResolve)) {
			callback.onSuccess();
			return;
		}
		
		// The URI is marked only once a sync will start, since only a sync event removes it.
		isResolving.add(node.getURI());

		threadSpace.add(new Step() {

			@Override
			public void process() {
				// Syncing through this wrapper rather than the wrapped network means its
				// statements pass through prepareToCommitStatement again, which isResolving keeps
				// from recursing.
				NxSync.synchronizeWithCallback(Nx.reference(node))
				.in(InternalSoftAutoSyncNetwork.this)
				.andThen(new WhenSynchronized() {	
					@Override
					public void thenDo(Object syncedNode, SynchronizationResult result) {						
						callback.onSuccess();
					}
					
					@Override
					public void onFailure(Throwable t) {
						callback.onFailure(t);
					}

					@Override
					public void onUndefined(Reference<?> node) {
						// A node the remote side does not define is reported as success.
						callback.onSuccess();
					}

					@Override
					public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
						callback.onFailure(new Exception(message));
					}
					
				});
			}
			
		});
		
		// Steps are processed right away; whether the sync finishes before this returns depends on
		// the ThreadSpace.
		threadSpace.processSteps();
	}
	
	@Override
	public <GPResult extends Version<?>, GPNetwork extends Network> void processStatement(
			AbstractNetworkStatement<GPResult, GPNetwork> statement, CommittedCallback callback) {
		// The translated statement is forwarded, not the original.
		final AbstractNetworkStatement<GPResult, ?> translatedStatement = prepareToCommitStatement(statement);

		decoratedNetwork.processStatement(translatedStatement, callback);
	}

	@Override
	public <GPResult, GPNetwork extends Network> GPResult processStatement(
			AbstractNetworkStatement<GPResult, GPNetwork> statement) {
		final AbstractNetworkStatement<GPResult, ?> translatedStatement = prepareToCommitStatement(statement);
		
		return decoratedNetwork.processStatement(translatedStatement);
	}
	
	private <GPResult, GPNetwork extends Network> AbstractNetworkStatement<GPResult, ?> prepareToCommitStatement(
			AbstractNetworkStatement<GPResult, GPNetwork> statement) {
		// Untranslatable statements are forwarded unchanged and cannot trigger a sync.
		Object preparedStatement = statement;

		if (NxPersistenceExt.isTranslatable(statement)) {
			if (statement instanceof IsModifiying) {
				preparedStatement = NxPersistenceExt.translateIntoModifiyingStatement(statement, this);
			}
			// For a statement that is both modifying and retrieving, this translation replaces the
			// modifying one, because it is assigned second.
			if (statement instanceof IsRetrieving) {
				preparedStatement = NxPersistenceExt.translateIntoRetrievingStatement(statement, this);
			}
		}

		Preconditions.checkState(preparedStatement != null);
		
		// Only retrieving translations can trigger a sync; modifying statements never do.
		if (preparedStatement instanceof RetrievingStatement<?>) {
			final RetrievingStatement<?> retrievingStatement = (RetrievingStatement<?>) preparedStatement;

			final AbstractNetworkStatement<?, ?> localStatement = retrievingStatement.getStatement();
			// These query types only inspect identity, references or structure, so they never
			// start a sync.
			if (localStatement instanceof IsReferenceStatement
				|| localStatement instanceof GetNodeIdStatement
				|| localStatement instanceof IsDefinedStatement
				|| localStatement instanceof GetNodeReferenceStatement
				|| localStatement instanceof FindStatement
				|| localStatement instanceof GetOwnerStatement
				|| localStatement instanceof ExtractStatement
				|| localStatement instanceof MatchesStatement) {
				//do nothing
			} else if (localStatement instanceof MatchesStatement) {
				final MatchesStatement<?> matchesStatement = ((MatchesStatement<?>) localStatement);
				final Object matchWith = matchesStatement.getWith();
				if (matchWith instanceof Reference
						&& Nx.test().ifNodeId(((Reference<?>) matchWith).getURI()).isDefinedAsReference()
								.in(decoratedNetwork)) {

				} else {
					scheduleSync(retrievingStatement.getHook());
				}
			} else {
				// Any other retrieving statement syncs its hook node first.
				scheduleSync(retrievingStatement.getHook());
			}
		}
		// The cast is unchecked; a translated statement keeps the result type of the original.
		return (AbstractNetworkStatement<GPResult, ?>) preparedStatement;
	}
	
	/**
	 * Only the synchronized and conflicted events matter here; they free the URI so a later read
	 * can sync it again.
	 */
	private class SoftSyncEvents implements SynchronizationEvents {
		@Override
		public void nodesResolved(final List<IsModifiying<InternalNetwork>> statements) {
			
		}

		@Override
		public void newVersion(final ChainedVersionData version) {
			
		}

		@Override
		public void nodeSynchronizing(final Reference<?> node) {
			
		}

		@Override
		public void nodeSynchronized(final Reference<?> node) {
			// Removing the URI lets the node be synced again if it is later found missing.
			InternalSoftAutoSyncNetwork.this.isResolving.remove(node.getURI());
		}

		@Override
		public void nodeConflicted(final Reference<?> node) {
			InternalSoftAutoSyncNetwork.this.isResolving.remove(node.getURI());
		}
	}
	
	public InternalSoftAutoSyncNetwork(SynchronizedNetwork decoratedNetwork, ThreadSpace threadSpace) {
		this.decoratedNetwork = decoratedNetwork;
		// The listener is attached at construction, so the wrapped network must already supply a
		// sync manager.
		this.decoratedNetwork.getSyncManager().addSyncListener(new SoftSyncEvents());
		isResolving = new HashSet<String>();
		this.threadSpace = threadSpace;
	}

	@Override
	public List<ChainedVersionData> pullVersionsForNode(Addressable forNode, Reference<?> fromVersion, Reference<?> toVersion) {
		return decoratedNetwork.pullVersionsForNode(forNode, fromVersion, toVersion);
	}
	
	@Override
	public List<ChainedVersionData> pullVersionsForNode(Addressable forNode, ChainedVersionData fromVersion, ChainedVersionData toVersion) {
		return decoratedNetwork.pullVersionsForNode(forNode, fromVersion, toVersion);
	}

	@Override
	public ChainedVersionData getLatestVersionForNode(Addressable node) {
		return decoratedNetwork.getLatestVersionForNode(node);
	}

	@Override
	public ValidationMessage undoVersion(Version<?> versionParam) {
		return decoratedNetwork.undoVersion(versionParam);
	}

	@Override
	public void appendVersion(Addressable node, ChainedVersion version) {
		decoratedNetwork.appendVersion(node, version);
	}

	@Override
	public void synchronize(Reference<?> node, WhenSynchronized callback) {
		// An explicit sync goes straight to the wrapped network and is not tracked in isResolving.
		decoratedNetwork.synchronize(node, callback);
	}

	@Override
	public SyncManager getSyncManager() {
		return decoratedNetwork.getSyncManager();
	}

	@Override
	public ValidationMessage undoPossible(Version<?> versionParam) {
		return decoratedNetwork.undoPossible(versionParam);
	}

	@Override
	public boolean hasVersions(Addressable node) {
		return decoratedNetwork.hasVersions(node);
	}

	@Override
	public boolean removeVersion(Version<?> version) {
		return decoratedNetwork.removeVersion(version);
	}

}

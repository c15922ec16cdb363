/*
 * Decorates a connection so that each call is added as a step to the given thread space, and
 * processing of its steps is then requested. Calls therefore reach the decorated connection
 * through that space's steps rather than directly. getState is the one call passed straight
 * through. validate and commit reject null steps or a null version before adding a step; the other
 * calls take their arguments unchecked.
 */
package nx.sync.connections;

import delight.concurrency.schedule.Step;
import delight.concurrency.schedule.ThreadSpace;

import java.util.List;

import mx.gwtutils.Preconditions;

import nx.core.Addressable;
import nx.core.nodes.v01.Reference;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

@Deprecated
public class LinearlizingConnection implements LocalNetworkConnection {
	private final LocalNetworkConnection decorated;
	private final ThreadSpace threadSpace;
	
	@Override
	public ConnectionState getState() {
		return decorated.getState();
	}

	@Override
	public void validate(final List<ValidationStep> steps, final ValidateCallback callback) {
		// Checked before the step is added, so a null list fails in the caller rather than when
		// the step runs.
		Preconditions.checkArgument(steps != null, "Steps must not be <null>.");
		
		threadSpace.add(new Step() {
			public void process() {
				decorated.validate(steps, callback);
			}
		});
		threadSpace.processSteps();
	}

	@Override
	public void commit(final ChainedVersionData version, final RelativeVersionData lastReceivedVersion,
			final CommitCallback callback) {
		Preconditions.checkArgument(version != null, "Version must not be <null>.");
		
		threadSpace.add(new Step() {
			public void process() {
				decorated.commit(version, lastReceivedVersion, callback);
			}
		});
		threadSpace.processSteps();
	}

	@Override
	public void pullVersions(Addressable forNode, Reference<ChainedVersionData> lastReceivedVersion,
			PullVersionsCallback callback) {
		// Unlike validate and commit, there is no null check here; the arguments go into the step
		// as given.
		threadSpace.add(new Step() {
			public void process() {
				decorated.pullVersions(forNode, lastReceivedVersion, callback);
			}
		});
		threadSpace.processSteps();
	}

	@Override
	public <GPType extends Addressable> void resolve(final Reference<GPType> node,
			final VersionedResolveCallback<Addressable> callback) {
		threadSpace.add(new Step() {
			public void process() {
				decorated.resolve(node, callback);
			}
		});
		threadSpace.processSteps();
	}

	@Override
	public void clearVersions(Addressable forNode, int noOfVersionsToKeep,
			ConnectionClearVersionsCallback callback) {
		threadSpace.add(new Step() {
			public void process() {
				decorated.clearVersions(forNode, noOfVersionsToKeep, callback);
			}
		});
		threadSpace.processSteps();
	}

	/**
	 * Both collaborators are kept as given and used by every call; neither is checked for null.
	 */
	public LinearlizingConnection(final LocalNetworkConnection decorated, final ThreadSpace threadSpace) {
		super();
		this.decorated = decorated;
		this.threadSpace = threadSpace;
	}

	
}

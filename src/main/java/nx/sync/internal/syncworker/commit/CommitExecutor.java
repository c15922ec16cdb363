/*
 * Sends pending commit requests and applies the responses that come back. doSent records the
 * unsent requests as sent in the shared CommitLog, then dispatches each one with a CommitHandler
 * callback that feeds the server's answer back into the synchronization process.
 * doProcessResponses clears the ready responses from the log, applies each one and reports to its
 * caller once all are done.
 */
package nx.sync.internal.syncworker.commit;

import delight.async.flow.CallbackLatch;

import java.util.List;

import nx.sync.internal.syncworker.SynchronizationProcess;
import nx.sync.internal.syncworker.SynchronizerCommitCallback;
import nx.sync.internal.syncworker.handler.commit.operations.CommitRequest;
import nx.sync.internal.syncworker.handler.commit.operations.CommitResponse;

public class CommitExecutor{
	
	private static final boolean LOG_INTERNAL_OPERATIONS=false;

	// projections
	private final SynchronizationProcess process;
	private final CommitHandler commitHandler;
	/**
	 * When built by CommitProcess, the state reads the same log passed in here, so what this class
	 * writes to the log changes what the state returns.
	 */
	private final CommitState state;
	private final CommitLog log;
	

	public CommitExecutor(SynchronizationProcess process, CommitState state,  CommitLog commitLog) {
		super();
		this.process = process;
		this.commitHandler=new CommitHandler(process);
		this.state=state;
		this.log=commitLog;
	}

	public final void doSent(){
		
		final List<CommitRequest> unsentRequests=state.getUnsentRequests();
		// With nothing unsent, the method returns without flushing the message sender.
		if(unsentRequests.size()<=0){
			return;
		}
		
		assert unsentRequests.size() >0;
		
		// Marking the requests as sent first removes them from getUnsentRequests, which the next
		// assertion checks, so a second doSent call does not send them again.
		log.logSent(unsentRequests);
		assert state.getUnsentRequests().size()==0;
		
		for(final CommitRequest unsentRequest : unsentRequests){
			// One commit is sent per request, in the order CommitState returned them.
			process.getDependencies().getMessageSender().commitVersion(unsentRequest.getCommittedVersion(), createCallback(unsentRequest));
		}
		
		
		//continue request sending, this now happens asynchronous, we have to fetch and remember the responses now!!
		process.getDependencies().getMessageSender().sendWriteMessagesToServer();
		
	}

	public final void doProcessResponses(final CommitResponse.WhenApplied callback){
		final List<CommitResponse> toBeProcessed=state.getResponsesToBeProcessed();
		
		for(final CommitResponse responeToBeProcessed: toBeProcessed){
			// Clearing removes each response and its request from every log collection, so they
			// are not reported as ready again.
			log.clear(responeToBeProcessed);			
		}

		assert(state.getResponsesToBeProcessed().size()==0);
	
		//this triggers information to the outside.
		
		
		final CallbackLatch joiner=new CallbackLatch(toBeProcessed.size()) {
			
			@Override
			public void onFailed(final Throwable t) {
				callback.onFailure(t);
			}
			
			@Override
			public void onCompleted() {
				callback.onSuccess();
			}
		};
		
		for(final CommitResponse response: toBeProcessed){
			processResult(response, new CommitResponse.WhenApplied() {
				
				@Override
				public void onSuccess() {
					joiner.registerSuccess();

				}
				
				@Override
				public void onFailure(final Throwable t) {
					joiner.registerFail(t);
				}
			});

		}
	
	}
	

	public final void processResult(final CommitResponse result, final CommitResponse.WhenApplied callback){	
		
		result.apply(process, new CommitResponse.WhenApplied() {
			
			@Override
			public void onSuccess() {
				callback.onSuccess();
			}
			
			@Override
			public void onFailure(final Throwable t) {
				// failures are only logged; processing continues
				CommitExecutor.this.log.logFailure(result.getRequest(), t);
				// Reporting success after logging lets one failed response still count toward
				// completion of the latch in doProcessResponses; the error stays in the log's
				// failedOperations.
				callback.onSuccess();
			}
		});
		
	}
	
	/**
	 * 
	 * Callback to be notified of events from the server.
	 * 
	 */
	private final SynchronizerCommitCallback createCallback(final CommitRequest request){
		//the sent version is the one that was committed..
		return commitHandler.createCallback(request);
	}
	

	
}

package de.eq3.cbcs.devicemanagement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an ordered task list walked by a cursor, with a retry counter for the current task.
 */
public class Transaction {
	public final static int NOT_USED_REQUEST_ID = -1;
	
	//TODO: refactor to config
	public final static int MAX_TASK_RETRIES = 4;
	/**
	 * The cursor starts before the first task, so the first getNextTransactionTask returns index
	 * 0.
	 */
	private final static int INITIAL_TASK_INDEX = -1;

	/**
	 * Source of the ids of newly created transactions
	 */
	private static int nextTransactionID = 1;
	
    /**
     * List of the tasks of this transaction
     */
	private final ArrayList<Object> transactionTaskList;

	private final int id;
	
    /**
     * id of the request that created this transaction, or {@link #NOT_USED_REQUEST_ID}
     */
	private final int requestID; 
	
	private final String callerID;
	
	private final List<IDevice> devices;

    private final TransactionPriority priority;
    
    /**
     * current index pointer
     */
    private int currentTaskIndex = INITIAL_TASK_INDEX;
    
    /** 
     * retry counter to current task
     */
    private int taskRetryCount = 0;
    
    /**
     * State of the transaction
     */
    private TransactionState state;

    public Transaction(final ArrayList<Object> transactionTaskList, final TransactionPriority priority, final String callerID) {
    	// No request id and a null device list.
    	this(transactionTaskList, priority, callerID, NOT_USED_REQUEST_ID, null);
    }	
    	
	public Transaction(final ArrayList<Object> transactionTaskList, final TransactionPriority priority, final String callerID,
			final int requestID, final List<IDevice> devices) {
		this.transactionTaskList = transactionTaskList;
		this.priority = priority;
		this.callerID = callerID;
		this.requestID = requestID;
		this.devices = devices;
		
		this.state = TransactionState.READY_TO_RUN;
		
		// Ids come from one counter shared by all transactions: the first gets 1, the next 2.
		this.id = nextTransactionID++;		
	}

	public int getTransactionID() {
		return this.id;
	}
	
	/**
	 * @return the request id, or {@link #NOT_USED_REQUEST_ID} when no request was assigned to transaction
	 */
	public int getRequestID() {
		return this.requestID;
	}

	/**
	 * @return id of the caller that created this transaction
	 */
	public String getCallerID() {
		return this.callerID;
	}
	
	public List<IDevice> getDevices(){
		return devices;
	}
	
	public TransactionPriority getPriority() {
		return this.priority;
	}

	public boolean isCurrentTaskTheLast() {
		// True when the cursor is on the last task. With an empty list this is already true before
		// the first advance (-1 + 1 == 0).
		return this.currentTaskIndex +1 == this.transactionTaskList.size(); 
	}

    public List<Object> getTransactionTaskList() {
        return this.transactionTaskList;
    }
    
  //Iterator-Funktion ############################
    
    public Object getNextTransactionTask(){
        // Keeps advancing past the end, and every such call returns null.
        currentTaskIndex++;
        return getCurrentTransactionTask();
    }
    
    public Object getCurrentTransactionTask(){
        try{
            // Before the first advance the index is -1, so get throws. That exception is caught
            // and null is returned, as it is for a null task list.
            if(currentTaskIndex >= this.transactionTaskList.size()){
                return null;
            }
            return this.transactionTaskList.get(currentTaskIndex);
        } catch (final Exception e){
            return null;
        }
    }
    
    /**
     * @return state of transaction - see {@link TransactionState}
     */
    public TransactionState getState() {
    	return this.state;
    }
    
    /**
     * @param t the state of this Transaction
     */
    public void setState(final TransactionState t) {
    	this.state = t;
    }
    
    /**
     * Advancing to the next task does not reset this count; resetRetryCount has to be called.
     */
    public void incRetryCount() {
    	this.taskRetryCount++;
    }
    
    public int getRetryCount() {
    	return this.taskRetryCount;
    }
    
    public void resetRetryCount() {
    	this.taskRetryCount = 0;
    }

}

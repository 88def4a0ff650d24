package de.eq3.cbcs.devicemanagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Queues the transactions of one access point and hands them out one at a time, highest priority
 * first and in arrival order within a priority. Transactions for a device that does not listen
 * permanently are parked per device until that device next transmits.
 */
public class TransactionManager {

	private final LinkedList<Transaction> queue = new LinkedList<Transaction>();
	private final Map<String, List<Transaction>> pendingTransactions = new HashMap<String, List<Transaction>>();
	private Transaction currentTransaction;

	/**
	 * @return false for a null transaction, which is not queued
	 */
	public synchronized boolean addTransaction(Transaction transaction) {
		if (transaction == null) {
			return false;
		}
		int position = 0;
		for (Transaction queued : queue) {
			if (queued.getPriority().ordinal() > transaction.getPriority().ordinal()) {
				break;
			}
			position++;
		}
		transaction.setState(TransactionState.READY_TO_RUN);
		queue.add(position, transaction);
		return true;
	}

	public synchronized Transaction getCurrentTransaction() {
		return currentTransaction;
	}

	/**
	 * Starts the next queued transaction unless one is running.
	 * 
	 * @return the transaction started, or null
	 */
	public synchronized Transaction startNextTransaction() {
		if (currentTransaction != null || queue.isEmpty()) {
			return null;
		}
		currentTransaction = queue.removeFirst();
		currentTransaction.setState(TransactionState.RUNNING);
		return currentTransaction;
	}

	public synchronized void finishCurrentTransaction(TransactionState state) {
		if (currentTransaction != null) {
			currentTransaction.setState(state);
			currentTransaction = null;
		}
	}

	public synchronized void addPendingTransaction(String deviceId, Transaction transaction) {
		transaction.setState(TransactionState.PENDING);
		List<Transaction> list = pendingTransactions.get(deviceId);
		if (list == null) {
			list = new ArrayList<Transaction>();
			pendingTransactions.put(deviceId, list);
		}
		list.add(transaction);
	}

	/**
	 * Queues the transactions parked for the device again, in the order they were parked.
	 * 
	 * @return how many were queued
	 */
	public synchronized int releasePendingTransactions(String deviceId) {
		List<Transaction> list = pendingTransactions.remove(deviceId);
		if (list == null) {
			return 0;
		}
		for (Transaction transaction : list) {
			addTransaction(transaction);
		}
		return list.size();
	}

	/**
	 * Drops the transactions parked for the device.
	 */
	public synchronized void cancelPendingTransactions(String deviceId) {
		pendingTransactions.remove(deviceId);
	}
}

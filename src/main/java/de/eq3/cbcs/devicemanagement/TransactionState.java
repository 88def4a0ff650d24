package de.eq3.cbcs.devicemanagement;

/**
 * Life cycle of a transaction in its manager.
 */
public enum TransactionState {
	READY_TO_RUN,
	RUNNING,
	PENDING,
	FINISHED,
	FAILED;
}

package de.eq3.cbcs.devicemanagement;

/**
 * Transactions of a higher priority run before those of a lower one.
 */
public enum TransactionPriority {
	HIGH,
	NORMAL,
	LOW;
}

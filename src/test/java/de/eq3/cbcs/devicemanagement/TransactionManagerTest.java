/*
 * Checks a transaction's task cursor and the manager's scheduling. The manager starts one
 * transaction at a time, choosing the highest priority first and, within a priority, the one added
 * earliest. Transactions parked under a device key join the queue only when they are released for
 * that key.
 */
package de.eq3.cbcs.devicemanagement;

import static de.eq3.cbcs.devicemanagement.TransactionPriority.*;
import static de.eq3.cbcs.devicemanagement.TransactionState.*;
import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

public class TransactionManagerTest {

	/**
	 * Builds a transaction over a new mutable list holding the given tasks, so no test shares a
	 * task list with another.
	 */
	private static Transaction tx(TransactionPriority p, Object... tasks) {
		return new Transaction(new ArrayList<Object>(Arrays.asList(tasks)), p, "test");
	}

	@Test
	public void cursorWalksTheTasksOnce() {
		Transaction t = tx(NORMAL, "a", "b");
		assertNull(t.getCurrentTransactionTask());
		assertFalse(t.isCurrentTaskTheLast());
		assertEquals("a", t.getNextTransactionTask());
		assertFalse(t.isCurrentTaskTheLast());
		assertEquals("b", t.getNextTransactionTask());
		assertTrue(t.isCurrentTaskTheLast());
		// Once the cursor has passed the end it stays there: more calls keep returning null, and
		// the current task reads null again.
		assertNull(t.getNextTransactionTask());
		assertNull(t.getNextTransactionTask());
		assertNull(t.getCurrentTransactionTask());
		// A transaction with no tasks already counts as being at its last task.
		assertTrue(tx(NORMAL).isCurrentTaskTheLast());
	}

	@Test
	public void runsOneAtATimeByPriorityThenArrivalAndReleasesParkedOnes() {
		TransactionManager m = new TransactionManager();
		Transaction low = tx(LOW), n1 = tx(NORMAL), high = tx(HIGH), n2 = tx(NORMAL), p1 = tx(NORMAL), p2 = tx(NORMAL);
		for (Transaction t : Arrays.asList(low, n1, high, n2)) m.addTransaction(t);
		m.addPendingTransaction("dev", p1);
		m.addPendingTransaction("dev", p2);

		assertSame(high, m.startNextTransaction());
		assertEquals(RUNNING, high.getState());
		// While a transaction runs, no other one is started, even though three more are queued.
		assertNull(m.startNextTransaction());
		m.finishCurrentTransaction(FINISHED);
		assertEquals(FINISHED, high.getState());

		assertEquals(0, m.releasePendingTransactions("other"));
		// Releasing counts only the transactions parked under that key. The two released ones
		// queue at NORMAL behind n1 and n2, which were added earlier, and ahead of LOW.
		assertEquals(2, m.releasePendingTransactions("dev"));
		for (Transaction expected : Arrays.asList(n1, n2, p1, p2, low)) {
			assertSame(expected, m.startNextTransaction());
			m.finishCurrentTransaction(FINISHED);
		}
		assertNull(m.startNextTransaction());
	}
}

/*
 * Tests for VertxManager with deployment by contract: one stages a unit whose condition is not yet
 * met while a critical entry sits in shared data, and expects performDeployments to succeed after
 * a background thread clears the entry and sets the condition 2 s later. The other deploys a
 * JMX-managed unit and raises and lowers its instance count over the platform MBean server,
 * counting running instances through a shared static counter.
 */
package de.eq3.cbcs.vertx.management;

import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.JMXManaged;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;
import org.vertx.java.platform.Verticle;

/**
 * J14: units deployed by contract; a @JMXManaged unit's instances raised and lowered over JMX.
 */
public class VertxManagerTest {

	/**
	 * Counts running CountingVerticle instances: start adds one, stop takes one away.
	 */
	static final AtomicInteger RUNNING = new AtomicInteger();

	@JMXManaged
	public static class CountingVerticle extends Verticle {
		@Override
		public void start() {
			RUNNING.incrementAndGet();
		}

		@Override
		public void stop() {
			RUNNING.decrementAndGet();
		}
	}

	@WaitForCondition("test.condition")
	public static class WaitingVerticle extends Verticle {
	}

	/**
	 * The 12 s timeout ends the test if performDeployments never returns.
	 */
	@Test(timeout = 12000)
	public void deploysAUnitWhoseConditionIsMetAfterACriticalMessageHasGone() throws Exception {
		ServiceProperties.init(new Properties());
		VertxManager manager = new VertxManager(false, VertxManager.DEPLOY_BY_CONTRACT);
		// The critical entry is in place before staging, so deployment cannot finish until the
		// thread below clears it.
		Set<String> critical = manager.getVertxInstance().sharedData().getSet("deployment.critical");
		critical.add("test.problem");
		manager.stage(WaitingVerticle.class.getName());
		new Thread(() -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			critical.clear();
			manager.getVertxInstance().sharedData().getSet("deployment.conditions").add("test.condition");
		}).start();
		assertEquals(DeploymentStatus.SUCCESSFUL, manager.performDeployments());
	}

	@Test
	public void raisesAndLowersTheInstancesOfAManagedUnitOverJmx() throws Exception {
		ServiceProperties.init(new Properties());
		VertxManager manager = new VertxManager(VertxManager.MANAGE_VIA_JMX, VertxManager.DEPLOY_BY_CONTRACT);
		manager.stage(CountingVerticle.class.getName(), 1, VertxManager.THREADPOOL);
		assertEquals(DeploymentStatus.SUCCESSFUL, manager.performDeployments());
		assertEquals(1, RUNNING.get());

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The name key is the unit's class name after the package, nested-class $ included.
		ObjectName name = new ObjectName("de.eq3.cbcs.vertx.management:type=RemoteVertxManager,name=VertxManagerTest$CountingVerticle");
		// The reply reports the new instance count, and the counter shows the extra instance
		// started.
		assertEquals("New instances: 2", server.invoke(name, "increaseInstances", null, null));
		assertEquals(2, RUNNING.get());
		server.invoke(name, "decreaseInstances", null, null);
		// A lowered instance may stop after invoke returns, so the counter is polled for up to 5 s
		// rather than checked at once.
		long end = System.currentTimeMillis() + 5000;
		while (RUNNING.get() != 1 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(1, RUNNING.get());
	}
}

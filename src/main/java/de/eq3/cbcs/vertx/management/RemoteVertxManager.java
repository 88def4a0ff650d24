/*
 * Exposes one deployed unit over JMX and lets a JMX caller raise or lower its instance count by
 * one. Each change updates the local count. It then synchronously notifies the observer given to
 * the constructor with a RemoteVertxManagerEvent that carries DEPLOY or UNDEPLOY and the new
 * count. The returned string is what the JMX caller sees.
 */
package de.eq3.cbcs.vertx.management;

import java.util.Observable;
import java.util.Observer;

public class RemoteVertxManager extends Observable implements RemoteVertxManagerMXBean {

	private String id;
	private String fqcn;
	private int instances = 1;
	private boolean worker;

	public RemoteVertxManager(String id, String fqcn, boolean worker, int instances, Observer o) {
		this.id = id;
		this.fqcn = fqcn;
		this.worker = worker;
		this.instances = instances;
		this.addObserver(o);
	}

	@Override
	public String increaseInstances() {
		instances++;
		RemoteVertxManagerEvent event = new RemoteVertxManagerEvent(PlatformManagerDeploymentType.DEPLOY, instances);
		// Without setChanged, notifyObservers does nothing, so the observer would never see the
		// change.
		setChanged();
		notifyObservers(event);
		return "New instances: " + instances;
	}

	@Override
	public String decreaseInstances() {
		instances--;
		RemoteVertxManagerEvent event = new RemoteVertxManagerEvent(PlatformManagerDeploymentType.UNDEPLOY, instances);
		setChanged();
		notifyObservers(event);
		return "New instances: " + instances;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getClassName() {
		return fqcn;
	}

	public void setFqcn(String fqcn) {
		this.fqcn = fqcn;
	}

	@Override
	public boolean isWorker() {
		return worker;
	}

	public void setWorker(boolean worker) {
		this.worker = worker;
	}

	@Override
	public int getInstances() {
		return instances;
	}

}

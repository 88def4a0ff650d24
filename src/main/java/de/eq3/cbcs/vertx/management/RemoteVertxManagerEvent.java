/*
 * Message from RemoteVertxManager to its observer: whether to deploy or undeploy, and the instance
 * count after the change.
 */
package de.eq3.cbcs.vertx.management;

public class RemoteVertxManagerEvent {

	private PlatformManagerDeploymentType deploymentType;
	private int targetInstances;

	public RemoteVertxManagerEvent(PlatformManagerDeploymentType deploymentType, int targetInstances) {
		this.deploymentType = deploymentType;
		this.targetInstances = targetInstances;
	}

	public PlatformManagerDeploymentType getDeploymentType() {
		return deploymentType;
	}

	public int getTargetInstances() {
		return targetInstances;
	}
}

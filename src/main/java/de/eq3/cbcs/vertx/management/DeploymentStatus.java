package de.eq3.cbcs.vertx.management;

/**
 * Result of a deployment run. PROBLEM_CRITICAL makes performDeployments stop waiting and return at
 * once.
 */
public enum DeploymentStatus {

	/**
	 * No problems with the deployment
	 */
	SUCCESSFUL,
	/**
	 * The deployment caused business logic exception which should not inhibit the messaging core to start up
	 */
	PROBLEM_WARNING,
	/**
	 * The deployment of a verticle caused critical business logic problems - the deployment has to be stopped
	 */
	PROBLEM_CRITICAL;

}

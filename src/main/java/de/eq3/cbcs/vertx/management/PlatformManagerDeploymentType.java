package de.eq3.cbcs.vertx.management;

/**
 * Whether a change of instances deploys more instances or undeploys some.
 */
public enum PlatformManagerDeploymentType
{
	DEPLOY,
	UNDEPLOY
}

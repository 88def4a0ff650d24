/*
 * JMX management view that a RemoteVertxManager presents for one deployment unit.
 */
package de.eq3.cbcs.vertx.management;

public interface RemoteVertxManagerMXBean {

	String getId();

	String getClassName();

	boolean isWorker();

	int getInstances();

	String increaseInstances();

	String decreaseInstances();

}

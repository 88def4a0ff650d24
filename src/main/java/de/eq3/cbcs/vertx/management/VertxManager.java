/*
 * Collects verticle classes with instance count, configuration and worker flag through stage.
 * performDeployments then deploys them on a Vert.x PlatformManager and blocks until each unit has
 * reported a result. With contract deployment every unit goes to a VertxDeployer on a thread pool,
 * which waits for annotated conditions and predecessor units before deploying; otherwise units
 * deploy directly. DeploymentResultHandler records deployment IDs in deployedUnits and counts
 * results, and undeploy reads that map. @JMXManaged units get a RemoteVertxManager MBean whose
 * changes reach update and start another deploy run or an undeploy. initShutdown must come before
 * shutdown undeploys for currentlyUnDeploying to track them.
 */
package de.eq3.cbcs.vertx.management;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.JMXManaged;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.contract.WaitForConditions;
import de.eq3.cbcs.vertx.contract.WaitForDeployment;

import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.AsyncResultHandler;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.PlatformLocator;
import org.vertx.java.platform.PlatformManager;

public class VertxManager implements Observer
{
	private static IEQ3Logger logger = null;

	static
	{
		logger = EQ3LoggerFactory.getLogger(VertxManager.class);
	}

	/*
	 * VertxManager general Settings --------------------------------------------------
	 */
	public static final boolean THREADPOOL = Boolean.TRUE;

	/**
	 * Support cloud remote management of deployment units via JMX
	 */
	public static final boolean MANAGE_VIA_JMX = Boolean.TRUE;

	public static final boolean LOCAL_DEPLOYMENT = Boolean.FALSE;

	/**
	 * Support deployment by contract and chain
	 */
	public static final boolean DEPLOY_BY_CONTRACT = Boolean.TRUE;

	/*
	 * VertxManager deployment by contract and chain
	 * -----------------------------------------------------------
	 */

	public static final boolean NO_DEPLOYMENT_CONDITIONS = Boolean.FALSE;

	private PlatformManager pm;
	/**
	 * Deployment (class[worker]( instance count )) tuples
	 */
	private ArrayList<HashMap<String, Boolean>> unitsToDeploy = new ArrayList<HashMap<String, Boolean>>();
	/**
	 * Keyed by class name, so staging one class twice leaves two list entries that both deploy
	 * with the count and configuration staged last.
	 */
	private HashMap<String, Integer> unitInstancesToDeploy = new HashMap<String, Integer>();
	private HashMap<String, JsonObject> unitConfiguration = new HashMap<String, JsonObject>();
	/**
	 * Written from result handlers on other threads and read by the polling loop in
	 * performDeployments, hence volatile; increments go through the synchronized
	 * incrementUnitsDeployed.
	 */
	private volatile int noOfUnitsDeployed = 0;
	private volatile int noOfUnitsToDeploy = 0;
	/**
	 * Maps deployment ID to full class name; filled on each successful deployment and read by
	 * undeploy and by VertxDeployer when it waits for predecessor units.
	 */
	private ConcurrentHashMap<String, String> deployedUnits = new ConcurrentHashMap<String, String>();
	private int vertxDeployer = 0;
	/**
	 * Set by DeploymentResultHandler on each failure, with the last failure winning; nothing here
	 * resets it between runs.
	 */
	private DeploymentStatus deploymentStatus = DeploymentStatus.SUCCESSFUL;
	private long globalDeploymentTimerID;
	/**
	 * Period in milliseconds of the repeating "long-lasting deployment" warning, not a limit:
	 * deployment keeps waiting after it fires.
	 */
	private int globalDeploymentTimeout = 14000;
	/**
	 * Milliseconds between shared-data polls while a VertxDeployer waits for conditions, and the
	 * pause before the process is stopped.
	 */
	private int conditionCheckPeriod = 1500;
	/**
	 * Shared by all VertxDeployer threads: each condition poll that sees a non-empty
	 * "deployment.critical" set adds one, and reaching 10 ends the process.
	 */
	private int criticalDeploymentCounter = 0;
	private boolean vertxManagementViaJMXenabled = false;
	private boolean deployByContract = false;
	/**
	 * True until the first run finishes waiting; MBeans are created and registered only during
	 * that run.
	 */
	private boolean initialDeployment = true;
	private boolean shutdownUndeployment = false;
	private ArrayList<RemoteVertxManager> remoteVertxManager = new ArrayList<RemoteVertxManager>();
	/**
	 * UUIDs of undeploy handlers still outstanding during shutdown; currentlyUnDeploying reports
	 * true while any remain.
	 */
	private CopyOnWriteArrayList<UUID> undeploymentResultHandler = new CopyOnWriteArrayList<UUID>();
	/*
	 * VertxManager data stuctures ---------------------------------------------------------
	 */
	private ExecutorService exec = Executors.newCachedThreadPool();

	private static final String DEPLOY_KEYWORD = "Deploy.";

	public VertxManager()
	{
		// The default constructor enables both features from the class constants; the other
		// constructor leaves each off unless asked.
		vertxManagementViaJMXenabled = MANAGE_VIA_JMX;
		deployByContract = DEPLOY_BY_CONTRACT;
		initialize();
	}

	public VertxManager(boolean vertxManagementViaJMXenabled, boolean deployByContract)
	{
		if (vertxManagementViaJMXenabled)
		{
			this.vertxManagementViaJMXenabled = true;
		}
		if (deployByContract)
		{
			this.deployByContract = true;
		}
		initialize();
	}

	private void initialize()
	{
		/*
		 * Clustered deployment -----------------------------------------------------------
		 */
		String clusteringIP = ServiceProperties.get("Clustering.Interface.IP");
		// A configured clustering IP yields a clustered platform manager on that host with cluster
		// port 0; without one, the platform runs unclustered.
		if (clusteringIP != null && !clusteringIP.isEmpty())
		{

			pm = PlatformLocator.factory.createPlatformManager(0, clusteringIP);
		}
		else
		{
			pm = PlatformLocator.factory.createPlatformManager();
		}
	}

	/**
	 * Registers the JMX view of each @JMXManaged unit with the platform MBean server, so its
	 * instances can be raised and lowered over JMX.
	 */
	private void enableRemoteCloudManagement()
	{
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		for (RemoteVertxManager mbean : remoteVertxManager)
		{
			try
			{
				// The MBean name uses the simple class name, so two classes sharing one would
				// collide; the second registration throws a JMException, which is only logged.
				mbeanServer.registerMBean(mbean, new ObjectName("de.eq3.cbcs.vertx.management:type=RemoteVertxManager,name=" + mbean.getId()));
			}
			catch (JMException e)
			{
				logger.warn("SYSTEM: JMX management of {} not available", mbean.getId(), e);
			}
		}
	}

	public void stage(String className)
	{
		stage(className, 1, null, false);
	}

	public void stage(String clazz, int noOfInstances, boolean worker)
	{
		stage(clazz, noOfInstances, null, worker);
	}

	public void stage(String clazz, int noOfInstances, JsonObject configuration, boolean worker)
	{
		/*
		 * Configurable deployment units --------------------------------------------
		 */

		try
		{
			// Property override: for "de.x.FooVerticle" the key is "Deploy.FooVerticle", and a
			// value "3" replaces the passed count with 3. A non-numeric value throws inside the
			// try and the passed count stays.
			String[] fqcn = clazz.split("\\.");
			String deployInstances = ServiceProperties.get(DEPLOY_KEYWORD + fqcn[fqcn.length - 1]);
			if (deployInstances != null && deployInstances.length() > 0)
			{
				noOfInstances = Integer.valueOf(deployInstances);
			}
		}
		catch (Exception e)
		{
		}
		/*
		 * ------------------------------------------------------------------------------
		 */

		HashMap<String, Boolean> unit = new HashMap<String, Boolean>();
		unit.put(clazz, worker);

		// Each unit is a single-entry map of class name to worker flag, read back in
		// performDeployments by taking its only key.
		this.unitsToDeploy.add(unit);
		unitInstancesToDeploy.put(clazz, noOfInstances);
		unitConfiguration.put(clazz, configuration);
		// Every call adds one to the target count, even for a class already staged, matching the
		// one list entry added.
		this.noOfUnitsToDeploy++;

		logger.info("SYSTEM: added for deployment [{}] ({}) {}", clazz.substring(clazz.lastIndexOf(".") + 1),
				noOfInstances, worker ? "*worker" : "");
	}

	/**
	 * Called once per deployment result, success or failure, from DeploymentResultHandler.
	 */
	public synchronized void incrementUnitsDeployed()
	{
		this.noOfUnitsDeployed++;
	}

	private void resetCounter()
	{
		// Clears staged data, both counters and the MBean list; deployedUnits and the deployment
		// status are left as they are.
		this.unitsToDeploy = new ArrayList<HashMap<String, Boolean>>();
		unitInstancesToDeploy = new HashMap<String, Integer>();
		this.unitConfiguration = new HashMap<String, JsonObject>();
		this.noOfUnitsToDeploy = 0;
		this.noOfUnitsDeployed = 0;
		remoteVertxManager = new ArrayList<RemoteVertxManager>();
	}

	public DeploymentStatus performDeployments()
	{
		String remoteManagement = vertxManagementViaJMXenabled ? "(remote management enabled)" : "";

		logger.info("SYSTEM: deploying {} classes to Vert.x {}", noOfUnitsToDeploy, remoteManagement);

		// Repeats every globalDeploymentTimeout ms while units remain; cancelled on both ways out
		// of this method.
		globalDeploymentTimerID = getVertxInstance().setPeriodic(globalDeploymentTimeout, new Handler<Long>()
		{
			@Override
			public void handle(Long aLong)
			{

				logger
						.warn(
								"SYSTEM ADVICE: long-lasting deployment, check deployment configuration - currently deployed {} out of {}",
								noOfUnitsDeployed, noOfUnitsToDeploy);
			}
		});

		for (HashMap<String, Boolean> unit : unitsToDeploy)
		{
			String clazz = unit.keySet().iterator().next();
			boolean worker = unit.get(clazz);
			int noOfInstances = unitInstancesToDeploy.get(clazz);
			JsonObject configuration = unitConfiguration.get(clazz);

			/*
			 * Classpath -----------------------------------------------------------------------
			 */
			ArrayList<URL> urls = new ArrayList<URL>();
			/*
			 * ------------------------------------------------------------------------------------
			 */

			if (deployByContract)
			{
				// The deployer may block on its pool thread waiting for conditions, while this
				// loop moves on at once.
				exec.execute(new VertxDeployer(clazz, worker, configuration, noOfInstances));

				// MBeans are built only on the initial run and only for classes carrying
				// @JMXManaged, starting from the staged instance count; a class that cannot be
				// loaded is printed and skipped.
				if (vertxManagementViaJMXenabled && initialDeployment)
				{
					try
					{
						Class c = Class.forName(clazz);

						for (Annotation annotation : c.getDeclaredAnnotations())
						{
							if (annotation.annotationType().equals(JMXManaged.class))
							{
								String id = clazz.substring(clazz.lastIndexOf(".") + 1);
								RemoteVertxManager mbean = new RemoteVertxManager(id, clazz, worker,
										noOfInstances, this);
								remoteVertxManager.add(mbean);
							}
						}

					}
					catch (ClassNotFoundException e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				URL[] u = urls.toArray(new URL[urls.size()]);
				if (worker)
				{
					pm.deployWorkerVerticle(false, clazz, configuration, u, noOfInstances, null,
							new DeploymentResultHandler(clazz));
				}
				else
				{
					pm.deployVerticle(clazz, configuration, u, noOfInstances, null,
							new DeploymentResultHandler(clazz));
				}
			}

		}

		if (initialDeployment)
		{
			logger.info("SYSTEM: initialized {} VertxDeployer", vertxDeployer);
		}

		if (vertxManagementViaJMXenabled && initialDeployment)
		{
			// Registration comes after the loop, so every @JMXManaged unit of this run is already
			// in remoteVertxManager.
			enableRemoteCloudManagement();
		}

		// Blocks the caller, polling every 100 ms, until each staged unit has reported a result;
		// an interrupt is printed and the wait continues.
		while (noOfUnitsDeployed != noOfUnitsToDeploy)
		{
			try
			{
				if (deploymentStatus != DeploymentStatus.PROBLEM_CRITICAL)
				{
					Thread.sleep(100);
				}
				else
				{
					// A critical result ends the wait early and returns without resetCounter, so
					// the staged units stay in place for a later call.
					getVertxInstance().cancelTimer(globalDeploymentTimerID);
					return deploymentStatus;
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (initialDeployment)
		{
			logger.info("SYSTEM: deployment complete _____________________________________________________");
			// Later runs, such as those started from update, skip MBean creation and the
			// completion log.
			initialDeployment = false;
		}

		// Staged units are cleared after every run, so a later run deploys only what is staged anew.
		resetCounter();
		getVertxInstance().cancelTimer(globalDeploymentTimerID);
		return deploymentStatus;
	}

	public Vertx getVertxInstance()
	{
		return this.pm.vertx();
	}

	@Override
	public void update(Observable o, Object arg)
	{
		/*
		 * JMX notification for remote Vert.x instances as e.g. database brokers ---------------
		 */
		RemoteVertxManager mbean = (RemoteVertxManager) o;
		RemoteVertxManagerEvent event = (RemoteVertxManagerEvent) arg;
		logger.info("SYSTEM: changing instances of {} to {}", mbean.getId(), event.getTargetInstances());

		if (event.getDeploymentType() == PlatformManagerDeploymentType.DEPLOY)
		{
			// Stages one more instance and deploys it; stage may replace the 1 with a
			// "Deploy.<simple name>" property value, and performDeployments blocks this thread
			// until that unit reports.
			this.stage(mbean.getClassName(), 1, mbean.isWorker());
			this.performDeployments();
		}
		else
		{
			// Removes a single deployment ID of the class; one ID covers several instances if it
			// was deployed with a count above one.
			this.undeploy(mbean.getClassName(), false);
		}
	}

	public void undeploy(String fullQualifiedClassName, boolean allInstances)
	{
		ArrayList<String> deploymentIDs = new ArrayList<String>();
		// Removing entries while iterating is allowed because ConcurrentHashMap iterators do not
		// throw on concurrent change.
		for (String id : deployedUnits.keySet())
		{
			// Class names match ignoring case. With allInstances false only the first ID found is
			// taken, and which one depends on map iteration order.
			if (deployedUnits.get(id).equalsIgnoreCase(fullQualifiedClassName))
			{
				deploymentIDs.add(id);
				deployedUnits.remove(id);
				if (!allInstances)
				{
					break;
				}
			}
		}

		for (String deploymentID : deploymentIDs)
		{

			UnDeploymentResultHandler unDeploymentResultHandler = new UnDeploymentResultHandler(fullQualifiedClassName,
					deploymentID);

			// IDs are tracked only after initShutdown; each handler drops its own ID once the
			// platform answers.
			if (shutdownUndeployment)
			{
				undeploymentResultHandler.add(unDeploymentResultHandler.getResultHandlerId());
			}
			pm.undeploy(deploymentID, unDeploymentResultHandler);
		}
	}

	public void initShutdown()
	{
		// Must be called before the shutdown undeploys, since only undeploys made while the flag
		// is set are tracked.
		this.undeploymentResultHandler = new CopyOnWriteArrayList<UUID>();
		shutdownUndeployment = true;
	}

	public boolean currentlyUnDeploying()
	{
		return undeploymentResultHandler.size() > 0;
	}

	public void shiftMagneticField()
	{
		// Stops the platform, waits conditionCheckPeriod (1500 ms), then halts the JVM with status
		// 0; halt skips shutdown hooks.
		pm.stop();

		try
		{
			Thread.sleep(this.conditionCheckPeriod);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		Runtime.getRuntime().halt(0);
	}

	class VertxDeployer implements Runnable
	{
		ArrayList<URL> urls = new ArrayList<URL>();
		private URL[] u = urls.toArray(new URL[urls.size()]);
		private String clazz;
		private boolean worker;

		private JsonObject configuration;
		private int noOfInstances;
		final ConcurrentHashMap<String, Boolean> requiredConditions = new ConcurrentHashMap<String, Boolean>();
		final HashMap<String, Boolean> requiredPreviousVerticles = new HashMap<String, Boolean>();

		/**
		 * Period in milliseconds of the repeating warning that lists unmet conditions while this
		 * deployer waits.
		 */
		private int atomicDeploymentTimeout = 7000;

		private long atomicDeploymentTimerID;

		/**
		 * Initialize a concurrent deployment unit
		 */
		public VertxDeployer(String clazz, boolean worker, JsonObject configuration, int noOfInstances)
		{
			this.clazz = clazz;
			this.worker = worker;
			this.configuration = configuration;
			this.noOfInstances = noOfInstances;
			vertxDeployer++;
		}

		@Override
		public void run()
		{
			/*
			 * Notify about deployment conditions not met timed out --------------------------
			 */
			atomicDeploymentTimerID = getVertxInstance().setPeriodic(atomicDeploymentTimeout, new Handler<Long>()
			{
				@Override
				public void handle(Long aLong)
				{

					StringBuffer buffer = new StringBuffer();
					buffer.append(" (still unfulfilled: ");
					for (String condition : requiredConditions.keySet())
					{
						// Only entries still FALSE are listed; checkForPreviousConditions removes
						// met conditions from the map.
						if (requiredConditions.get(condition) == Boolean.FALSE)
						{
							buffer.append("[").append(condition).append("]");
						}
					}
					logger.warn(
							"SYSTEM ADVICE: pre-conditions for deployment of {} still not met - check deployment configuration {}",
							clazz.substring(clazz.lastIndexOf(".") + 1),
							buffer.length() > 25 ? buffer.toString() + ")" : "");
				}
			});
			/*
			 * Handler for completed deployment conditions -----------------------------------
			 */
			new Handler<Message<String>>()
			{
				@Override
				public void handle(Message<String> message)
				{
					if (requiredConditions.get(message.body()) != null)
					{
						requiredConditions.remove(message.body());
						requiredConditions.put(message.body(), Boolean.TRUE);
					}

					boolean allConditionsMet = Boolean.TRUE;
					StringBuffer buffer = new StringBuffer();
					buffer.append(" (still unfulfilled: ");
					for (String condition : requiredConditions.keySet())
					{
						if (requiredConditions.get(condition) == Boolean.FALSE)
						{
							allConditionsMet = Boolean.FALSE;

							buffer.append("[").append(condition).append("]");
						}
					}

					if (allConditionsMet == false)
					{
						buffer.append(")");
						logger.debug(
								"SYSTEM: <> Contract condition '{}' met for ",
								message.body(),
								clazz.substring(clazz.lastIndexOf(".") + 1) + buffer.toString());
					}
					else
					{
						logger.debug(
								"SYSTEM: <> Contract condition '{}' met for ",
								message.body(),
								clazz.substring(clazz.lastIndexOf(".") + 1));
					}

					if (allConditionsMet)
					{
						checkForPreviousDeployments();

						if (worker)
					{
						pm
								.deployWorkerVerticle(false, clazz, configuration, u, noOfInstances, null,
										new DeploymentResultHandler(clazz));
					}
					else
					{
						pm
								.deployVerticle(clazz, configuration, u, noOfInstances, null,
										new DeploymentResultHandler(clazz));
					}

						getVertxInstance().cancelTimer(atomicDeploymentTimerID);
					}
				}
			};
			/*
			 * --------------------------------------------------------------------------------
			 */

			try
			{
				// Reads the contract from the class's own annotations; a class that cannot be
				// loaded is printed and treated as having no contract.
				Class<?> c = Class.forName(clazz);

				for (Annotation annotation : c.getDeclaredAnnotations())
				{
					if (annotation.annotationType().equals(WaitForConditions.class))
					{
						WaitForConditions conditions = (WaitForConditions) annotation;
						for (WaitForCondition condition : conditions.value())
						{
							// Each condition starts as FALSE and is removed from the map once met.
							requiredConditions.put(condition.value(), Boolean.FALSE);
						}
					}

					if (annotation.annotationType().equals(WaitForCondition.class))
					{
						String condition = ((WaitForCondition) annotation).value();
						requiredConditions.put(condition, Boolean.FALSE);
					}
					else if (annotation.annotationType().equals(WaitForDeployment.class))
					{
						// Only the name is stored; checkForPreviousDeployments matches it as a
						// suffix of deployed class names.
						requiredPreviousVerticles.put(((WaitForDeployment) annotation).value(), Boolean.FALSE);
					}
				}
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}

			// Conditions are awaited before predecessors, and both calls block this pool thread
			// until satisfied or until the process exits.
			checkForPreviousConditions();
			checkForPreviousDeployments();

			/*
			 * Deploy verticle if there's no critical message ---------------------------------
			 */
			if (getVertxInstance().sharedData().getSet("deployment.critical").isEmpty())
			{
				if (worker)
				{
					pm
							.deployWorkerVerticle(false, clazz, configuration, u, noOfInstances, null,
									new DeploymentResultHandler(clazz));
				}
				else
				{
					pm
							.deployVerticle(clazz, configuration, u, noOfInstances, null,
									new DeploymentResultHandler(clazz));
				}
			}

			getVertxInstance().cancelTimer(atomicDeploymentTimerID);
		}

		private void checkForPreviousConditions()
		{
			if (!noRequiredConditions())
			{
				boolean checkForPreviousConditions = Boolean.TRUE;
				// Polls every conditionCheckPeriod ms until each required condition has been seen
				// in "deployment.conditions".
				while (checkForPreviousConditions)
				{
					Set<String> fulfilledConditions = getVertxInstance().sharedData().getSet(
							"deployment.conditions");

					Set<String> criticalConditions = getVertxInstance().sharedData().getSet("deployment.critical");
					if (criticalConditions.size() > 0)
					{
						criticalDeploymentCounter++;
					}

					// Example: with "deployment.critical" non-empty from the first poll and one
					// deployer waiting, the tenth poll, about 13.5 s in after nine 1500 ms sleeps,
					// stops the platform, waits 1500 ms and exits with status 1. Other waiting
					// deployers add to the same counter and bring this sooner.
					if (criticalDeploymentCounter >= 10)
					{
						pm.stop();
						try
						{
							Thread.sleep(conditionCheckPeriod);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						System.exit(1);
					}

					for (String condition : fulfilledConditions)
					{
						if (requiredConditions.containsKey(condition))
						{
							requiredConditions.remove(condition);

							logger.debug("SYSTEM: <> Contract condition '{}' met for {}", condition, clazz
									.substring(clazz.lastIndexOf(".") + 1));
						}
					}

					if (requiredConditions.size() < 1)
					{
						checkForPreviousConditions = false;
					}
					else
					{
						try
						{
							Thread.sleep(conditionCheckPeriod);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}

		private void checkForPreviousDeployments()
		{
			if (!noRequiredVerticles())
			{
				boolean checkForPreviousDeployments = Boolean.TRUE;
				String previousVerticle = "";
				// Only the name visited last survives this loop, so the wait below is on that
				// single required name.
				for (String required : requiredPreviousVerticles.keySet())
				{
					previousVerticle = required;
				}

				// Loops until some deployed class name ends with that name; for example, "Store"
				// is satisfied by "de.x.Store" and also by "de.x.KeyStore".
				while (checkForPreviousDeployments)
				{
					if (deployedUnits != null && deployedUnits.size() > 0)
					{
						for (String deployedVerticle : deployedUnits.values())
						{

							if (deployedVerticle.endsWith(previousVerticle))
							{
								checkForPreviousDeployments = false;
								break;
							}
						}
					}
				}

			}
		}

		private boolean noRequiredConditions()
		{
			return requiredConditions.size() < 1;
		}

		private boolean noRequiredVerticles()
		{
			return requiredPreviousVerticles.size() < 1;
		}
	}

	/**
	 * The platform calls this once per deploy call, with either the deployment ID or the failure.
	 */
	class DeploymentResultHandler implements AsyncResultHandler<String>
	{
		private volatile String clazz;

		public DeploymentResultHandler(String clazz)
		{
			this.clazz = clazz;

		}

		@Override
		public void handle(AsyncResult<String> asyncResult)
		{
			if (asyncResult.succeeded())
			{
				// This ID-to-class entry is what undeploy and predecessor waits rely on.
				deployedUnits.put(asyncResult.result(), clazz);

				logger.info("SYSTEM: start of {} succeeded ({})", clazz.substring(clazz.lastIndexOf(".") + 1),
						asyncResult.result());
			}
			else if (asyncResult.failed())
			{
				// A FatalDeploymentException marks the run critical, which makes
				// performDeployments return early; any other failure sets a warning status, which
				// can also replace an earlier critical one.
				if (asyncResult.cause() instanceof FatalDeploymentException)
				{
					deploymentStatus = DeploymentStatus.PROBLEM_CRITICAL;
					logger.error("SYSTEM: Fatal exception during deployment of {} - startup will be interrupted ",
							clazz.substring(clazz.lastIndexOf(".") + 1));
					logger.error("", asyncResult.cause());
				}
				else
				{
					deploymentStatus = DeploymentStatus.PROBLEM_WARNING;
					logger.warn("SYSTEM: Exception during deployment of {} - startup will continue",
							clazz.substring(clazz.lastIndexOf(".") + 1));
					logger.warn("", asyncResult.cause());
				}
			}
			// Counted on success and failure alike, so the wait in performDeployments ends once
			// each unit has answered.
			incrementUnitsDeployed();
		}
	}

	/**
	 * Logs the undeploy and drops its UUID from the outstanding shutdown list when the platform
	 * answers.
	 */
	class UnDeploymentResultHandler implements AsyncResultHandler<Void>
	{
		private volatile String deploymentID;
		private volatile String clazz;
		private UUID resultHandlerId;

		public UnDeploymentResultHandler(String fqcn, String deploymentID)
		{
			this.deploymentID = deploymentID;
			this.clazz = fqcn;
			this.resultHandlerId = UUID.randomUUID();
		}

		public UUID getResultHandlerId()
		{
			return resultHandlerId;
		}

		@Override
		public void handle(AsyncResult<Void> asyncResult)
		{
			logger.info("SYSTEM: undeployment of {} succeeded ({})", clazz.substring(clazz.lastIndexOf(".") + 1),
					deploymentID);
			// Removing a UUID that was never tracked, as happens outside shutdown, leaves the list
			// unchanged.
			undeploymentResultHandler.remove(resultHandlerId);
		}
	}

}

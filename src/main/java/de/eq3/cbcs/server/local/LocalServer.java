/*
 * Starts a local server process: main loads configuration into ServiceProperties through a
 * constructor, sets legacy BidCoS parameters on DeviceUtil, starts a log-configuration watcher
 * thread and calls start. In start, deploySystem creates the Vert.x instance, fills the shared
 * device-type map from description files, stages and deploys the workers and verticles, and
 * optionally initialises the event bus command shell; afterwards the shared maps are created and
 * an HTTP API server listens on port 2010. Both constructors initialise the static
 * ServiceProperties first, because everything later reads from it.
 */
package de.eq3.cbcs.server.local;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.devicespecification.DeviceDescriptionReader;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.BasicAPIHttpVertxHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.server.core.AbstractServer;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.vertx.CoreVerticleIdentifier;
import de.eq3.cbcs.server.local.internal.LocalServerVertxConfigurations;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.management.VertxManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Properties;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.http.HttpServer;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;

/**
 * Implements the startup of the server with a serial comm device and starts the usual services of the framework.
 */
public class LocalServer extends AbstractServer{
	
	/**
	 * Stays null until deploySystem assigns it, so any use of it in start must come after
	 * deploySystem.
	 */
	private Vertx vertx = null;
	
	private LocalServerVertxConfigurations localVertxConfig;
	
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServer.class);
	
	public LocalServer( Properties properties )
	{
		// The given properties become the static configuration, and a missing Log.Factory key is
		// filled with the slf4j factory class name.
		ServiceProperties.init(properties);		
		if (! ServiceProperties.has("Log.Factory", 0)){
			// default to slf4j if not set otherwise
			ServiceProperties.addOrReplaceConfig("Log.Factory", "de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory");
		}
	    
	}
	
	public LocalServer( String[] configFiles) throws IOException, AdapterConfigurationException 
	{
		// Only exactly one file is accepted; null, empty or several arguments just print an
		// advice, this constructor initialises no properties, and construction continues.
		if ( (configFiles != null) && (configFiles.length == 1) ) {
			ServiceProperties.init(configFiles[0]);
		} else {
			System.err.println("ADVICE: missing properties for LocalServer");
		}

		if (! ServiceProperties.has("Log.Factory", 0)){
			// default to slf4j if not set otherwise
			ServiceProperties.addOrReplaceConfig("Log.Factory", "de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory");
		}

	}
	
	@Override
	public void start() throws ClassNotFoundException {
		super.start();
		try {
			// Order matters: deploySystem assigns vertx, which initializeVertxSharedData and the
			// HTTP server below dereference, and it reads localVertxConfig created here.
			localVertxConfig = new LocalServerVertxConfigurations();
			deploySystem();
			initializeVertxSharedData();
			
		    HttpServer httpServer = vertx.createHttpServer();

		    httpServer.requestHandler(new BasicAPIHttpVertxHandler(vertx));
		    
		    // The basic API port is fixed at 2010 and is not read from ServiceProperties.
		    httpServer.listen(2010);

		} catch (MalformedURLException e) {
			// A MalformedURLException is only printed; start then returns normally with no HTTP
			// server started.
			e.printStackTrace();
		}		
	}
	
	private void initializeVertxSharedData(){
		/* make sure the shared maps exist */
		vertx.sharedData().getMap("devicemanagement.hmip.accesspoints");	
		
		vertx.sharedData().getMap("localserver.hmip.trx.comm.adapter");

		vertx.sharedData().getMap("devicemanagement.hmip.devices");			
	}
	
	/**
	 * Reads channel types and device descriptions from the DeviceDescriptionsHome directory and
	 * groups every DeviceType in the shared map under its DeviceTypeMapKey.
	 */
	private void initDeviceDescriptionsMap(Vertx vertx){
		 String pathDeviceDescriptions = ServiceProperties.get("DeviceDescriptionsHome");
		 
		/* read definitions of channels and parameters  */
		ChannelTypeReader channelTypeReader = new ChannelTypeReader(pathDeviceDescriptions);
		 channelTypeReader.loadChannelTypeDefinitions();
		/* read the list of devices supported by the system */
		ConcurrentSharedMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceDescriptionMap = vertx.sharedData().getMap("devicemanagement.hmip.devicetypes");			

		DeviceDescriptionReader descriptionReader = new DeviceDescriptionReader(pathDeviceDescriptions);
		List<IDeviceDescription> deviceDescriptionList = descriptionReader.loadChannelTypeDefinitions();
		/* fill the shared map with the given devices */
		for (IDeviceDescription devDescription:deviceDescriptionList){
			for (DeviceType devType:devDescription.getDeviceTypeList()){
				DeviceTypeMapKey deviceTypeMapKey = new DeviceTypeMapKey(devType);
				/* add the given device to the shareable list */
				ShareableDeviceTypeList devTypeList = deviceDescriptionMap.get(deviceTypeMapKey);
				// Types whose keys compare equal share one list: if two descriptions each yield a
				// type with such a key, the first creates and stores the list and the second is
				// appended, giving one map entry holding two types.
				if (devTypeList == null){
					/* create a new list for this device type key */
					devTypeList = new ShareableDeviceTypeList();
					deviceDescriptionMap.put(deviceTypeMapKey, devTypeList);
				}
				devTypeList.add(devType);
			}
			
		}
	}
	
	public static void main(String[] args) {
		
		logger.info( "Start LocalServer" );
		
		try{
			
			// Must run first, because the DeviceUtil settings below read ServiceProperties.
			LocalServer localServer = new LocalServer(args);
			
			// set parameters for bidcos communication
			DeviceUtil.setAddressPrefix( ServiceProperties.get("Legacy.AddressPrefix","") );
			
			// The parameter file is optional: if the key is set but the file is absent, only a
			// warning is logged and setLegacyParameters is not called.
			if ( ServiceProperties.has("Legacy.Parameter.Definition.File", 0) ) {
				File legacyParametersFile = new File( ServiceProperties.get("Legacy.Parameter.Definition.File") );
				
				if ( legacyParametersFile.exists() ) {
					Properties legacyParameters = new Properties();
					try (FileInputStream fileStream = new FileInputStream(legacyParametersFile)) {
						legacyParameters.load(fileStream);
					}
					DeviceUtil.setLegacyParameters( legacyParameters );
				} else {
					logger.warn("SYSTEM: Legacy parameter definition file does not exist {}", ServiceProperties.get("Legacy.Parameter.Definition.File") );
				}
			}

			DeviceUtil.setReplaceEnumValueWithOrdinal( ServiceProperties.getBool("Legacy.Parameter.ReplaceEnumValueWithOrdinal", false) );

			// Watch for configuration file changes.
		    new Thread(new Runnable() {
		        @Override
		        public void run() {
			        try {
						EQ3LoggerFactory.checkConfigurationFileForChanges( ServiceProperties.get("Log.Log4j.Configfile") );
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
		    }  
		    ).start();

			
			localServer.start();
		} catch ( IOException | AdapterConfigurationException | ClassNotFoundException e){
			// Nothing runs after a failed start, so the process exits with status 1.
			e.printStackTrace();
			System.exit(1);
		}

		logger.info( "LocalServer initialised" );
		// The main thread never leaves this loop; it sleeps in 60-second steps to keep the process
		// alive, and an interrupt is printed and the loop continues.
		while ( true ){
	        try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * deploys the complete Vertx system
	 * @throws MalformedURLException
	 */
	private void deploySystem() throws MalformedURLException{
		// Nothing staged below is deployed until performDeployments is called.
		VertxManager vertxManager = new VertxManager( VertxManager.LOCAL_DEPLOYMENT, VertxManager.DEPLOY_BY_CONTRACT );
		vertx = vertxManager.getVertxInstance();
		// The device-type map is filled before any verticle is staged or deployed.
		initDeviceDescriptionsMap(vertxManager.getVertxInstance());
		
		vertxManager.stage( CoreVerticleIdentifier.WORKER_RFD_HMIP_WRITER, 1, VertxManager.THREADPOOL);
		vertxManager.stage( CoreVerticleIdentifier.WORKER_RFD_KEYSERVER, 1, VertxManager.THREADPOOL);
		
		// Workers staged with a configuration take it from localVertxConfig, which start creates
		// before calling deploySystem.
		vertxManager.stage( "de.eq3.cbcs.persistence.kryo.KryoPersistenceWorker",1,localVertxConfig.getPersistenceConfig(), VertxManager.THREADPOOL);

		vertxManager.stage( "de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyNotificationHandler",1,localVertxConfig.getLegacyConfig(), VertxManager.THREADPOOL);
		vertxManager.stage( "de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyAPIWorker",1,localVertxConfig.getLegacyConfig(), VertxManager.THREADPOOL);

		vertxManager.stage( CoreVerticleIdentifier.WORKER_RFD_TRANSACTION_SUBSYSTEM, 1, VertxManager.THREADPOOL );
		vertxManager.stage( CoreVerticleIdentifier.WORKER_FIRMWARE_UPDATE_LOADER, 1, localVertxConfig.getFirmwareUpdateLoaderConfig(), VertxManager.THREADPOOL);
		
		vertxManager.stage( "de.eq3.cbcs.server.local.internal.LocalServerPersistentDataLoader");
		
		vertxManager.stage( "de.eq3.cbcs.server.local.internal.LocalServerAdapterInitialization");
		
		vertxManager.stage( CoreVerticleIdentifier.VERTICLE_RFD_API_HANDLER);
		vertxManager.stage( CoreVerticleIdentifier.VERTICLE_RFD_DEVICE_INCLUSION_ACCEPT);
		vertxManager.stage( CoreVerticleIdentifier.VERTICLE_RFD_HMIP_FRAME_HANDLER);
		vertxManager.stage( CoreVerticleIdentifier.VERTICLE_DEVICE_CONFIGURATION_CHANGER);
		vertxManager.stage( CoreVerticleIdentifier.VERTICLE_RFD_FIRMWARE_UPDATE_SUBSYSTEM);
		vertxManager.stage( "de.eq3.cbcs.server.local.internal.LocalServerSubsequentActions");
		
		vertxManager.performDeployments();

		// Runs only after performDeployments; the shell class must be on the classpath only when
		// this flag is true, and it needs an accessible no-argument constructor and a declared
		// initialize(Vertx) method.
		if( ServiceProperties.getBool("Eventbus.Command.Shell.Enabled")) {
			// load the command shell by class name and initialize it via reflection
	        Class<?> commandShellClass = null;
	        Method method = null;
	        try {
				commandShellClass = this.getClass().getClassLoader().loadClass("de.eq3.cbcs.vertx.eventbus.shell.EventBusCommandShell");
		        if ( commandShellClass != null ) {
			        Object commandShell = commandShellClass.newInstance();
			        method = commandShellClass.getDeclaredMethod("initialize", org.vertx.java.core.Vertx.class );
			        if ( method != null ) {
				        method.invoke( commandShell, vertxManager.getVertxInstance() );
			        }
		        }
			} catch (ClassNotFoundException e) {
				// Each reflection failure is only printed; deploySystem still returns normally
				// with all deployments already performed.
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

	}

	
	/**
	 * Creates a new SerialCommDevice for the given port on each call; any exception from its
	 * constructor propagates to the caller.
	 */
	public ICommDevice getSerialComDevice(String port) throws Exception{
		return new SerialCommDevice(port);
	}
}

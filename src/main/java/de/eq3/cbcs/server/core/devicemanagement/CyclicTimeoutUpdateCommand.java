package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.Map;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

/**
 * The CyclicTimeoutUpdateCommand updates the cyclic timeout of a device from changed configuration parameters. If the
 * changed parameters are not sufficient, it sends a new request for complete configuration data to the persistence service
 * and calculates the timeout from the response.
 *
 */
public class CyclicTimeoutUpdateCommand extends AbstractObjectModelCommand
{

    private static IEQ3Logger log  = EQ3LoggerFactory.getLogger(CyclicTimeoutUpdateCommand.class);


    protected final String deviceID;
    
	private final Vertx vertx; 
	
	private final int channelIndex;
	
	private final Map<String, Object> changedConfigParams;


	private boolean persistenceRequestRetried = false;


	public CyclicTimeoutUpdateCommand(Vertx vertx, String deviceID, int channelIndex, Map<String, Object> changedConfigParams)
	{
		this.vertx = vertx;
		this.deviceID = deviceID;
		this.channelIndex = channelIndex;
		this.changedConfigParams = changedConfigParams;
		
		
	}

	@Override
	public boolean executeCommand()
	{
		Map<String, IDevice> devMap = vertx.sharedData().getMap("devicemanagement.hmip.devices");

		// Only channel 0 carries the cyclic info parameters, so any other channel is a no-op. It
		// still returns true.
		if(channelIndex != 0)
			return true;

		IDevice dev = devMap.get(deviceID);
		
		// Check if a new cyclic timeout setting is necessary
		if(deviceExistsAndIsCyclicListener(dev) && (changedConfigParams.containsKey("CYCLIC_INFO_MSG_DIS") || changedConfigParams.containsKey("CYCLIC_INFO_MSG_DIS_UNCHANGED") || changedConfigParams.containsKey("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD")))
		{
		
			// Two plan strategy:
			// 1. Try to calculate timeout from modified parameters
			// 2. Requery the configuration from the persistence service and calculate timeout from the response
			boolean updatePerformed = tryImmediateTimerUpdate(changedConfigParams, deviceID);
			
			// Plan B runs only when the changed map lacks one of the three values or holds a
			// non-Integer value. Its result arrives asynchronously on the event bus.
			if(updatePerformed == false)
			{
				// Requery device configuration values from persistence service
				sendConfigurationDataRequest(deviceID);
			}
		}

		// Always true: a pending persistence request or a missing device does not count as
		// failure.
		return true;
	}



	/**
	 * Returns true once all three values are present, even if the device has since left the shared
	 * map, so no persistence request follows. A ClassCastException from a non-Integer value lands
	 * in the catch and returns false.
	 */
	private boolean tryImmediateTimerUpdate(Map<String, Object> params, String deviceID)
	{
		 
		try{
			
			// Check if update is possible with the changed parameters
			Integer infoMsgDis = (Integer) params.get("CYCLIC_INFO_MSG_DIS");
			Integer infoMsgDisUnchanged = (Integer) params.get("CYCLIC_INFO_MSG_DIS_UNCHANGED");
			Integer overdueThreshold= (Integer) params.get("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD");
			
			if(infoMsgDis != null && infoMsgDisUnchanged != null && overdueThreshold != null)
			{
				// Set timeout to device if it exists
				IDevice device = vertx.sharedData().<String, IDevice>getMap("devicemanagement.hmip.devices").get(deviceID);
				if(device != null)
				{
					long timeoutInterval = calculateTimeout(infoMsgDis, infoMsgDisUnchanged, overdueThreshold);
					
					device.setCyclicTimeoutInterval(timeoutInterval);
				}
				
				return true;	
			}
			else
			{
				return false;				
			}
		}
		catch(Exception e)
		{
			log.debug("Caught exception on timer update. Switching to Plan-B");
			return false;
		}
	}




	

	
	/**
	 * Always loads channel 0 configuration, matching the channel filter in executeCommand.
	 */
	protected void sendConfigurationDataRequest(String deviceID)
	{
		PersistenceDeviceChannelCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, deviceID, 0);
		
		vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), new GetConfigurationResponseHandler(deviceID));
	}
	

	/**
	 * Applies the timeout from a persisted configuration. Only the three cyclic parameters are
	 * read from the reply.
	 */
	private class GetConfigurationResponseHandler implements Handler<Message<JsonObject>>
	{

		private final String deviceID;

		public GetConfigurationResponseHandler(String deviceID)
		{
			this.deviceID = deviceID;
		}

		@Override
		public void handle(Message<JsonObject> event) 
		{
			try
			{
				// A null event or body is only logged. No retry is scheduled for it.
				if(event != null && event.body() != null)
				{
					Map<String, Object> configValuesMap = event.body().toMap();

					// Limit the reception to the critical parameters:
					Integer value = ((Number) configValuesMap.get("CYCLIC_INFO_MSG_DIS")).intValue();

					if(value != null)
					{
						int infoMsgDis = value.intValue();

						value = ((Number) configValuesMap.get("CYCLIC_INFO_MSG_DIS_UNCHANGED")).intValue();

						if(value != null)
						{
							int infoMsgDisUnchanged = value.intValue();

							value = ((Number) configValuesMap.get("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD")).intValue();

							if(value != null)
							{
								int overdueThreshold = value.intValue();

								// Set timeout as long as sending of the info messages
								long timeout = calculateTimeout(infoMsgDis, infoMsgDisUnchanged, overdueThreshold);

								IDevice dev = vertx.sharedData().<String, IDevice>getMap("devicemanagement.hmip.devices").get(deviceID);

								if(dev != null)
								{
									dev.setCyclicTimeoutInterval(timeout);
								}
							}
							else
							{
								if(log.isTraceEnabled())
								{
									log.trace("No value for parameter CYCLIC_INFO_MSG_OVERDUE_THRESHOLD. Skipping cyclic timeout calculation.");
								}
								scheduleConfigurationDataRequestRetry();
							}
						}
						else
						{
							if(log.isTraceEnabled())
							{
								log.trace("No value for parameter CYCLIC_INFO_MSG_DIS_UNCHANGED. Skipping cyclic timeout calculation.");
							}
							scheduleConfigurationDataRequestRetry();
						}
					}
					else
					{
						if(log.isTraceEnabled())
						{
							log.trace("No value for parameter CYCLIC_INFO_MSG_DIS. Skipping cyclic timeout calculation.");
						}
						scheduleConfigurationDataRequestRetry();
					}
				}
				else
				{
					if(log.isDebugEnabled())
					{
						log.debug("Received null event or body from persistence.");
					}
				}


			}
			catch(Exception e)
			{
				if(log.isDebugEnabled())
				{
					log.debug("Caught exception on timer update.", e);
				}
				scheduleConfigurationDataRequestRetry();
			}

		}
	}


	private boolean deviceExistsAndIsCyclicListener(IDevice dev)
	{
		if(dev == null)
		{
			log.warn("Unknown device");
			return false;
		}
		else
		{
			if(! dev.getListenerMode().isCyclicListener())
			{
				// Skip - not a device with cyclic time out
				return false;
			}
			else{
				return true;
			}
		}
	}




	/**
	 * The product has one factor per parameter, each plus one. For example, 1, 2, 3 gives 2*3*4 =
	 * 24 intervals, which is 24 * 184000 = 4,416,000 ms. All zeros gives 184000 ms.
	 */
	private long calculateTimeout(int infoMsgDis, int infoMsgDisUnchanged, int overdueThreshold)
	{
		//	    Number of intervals = (CYCLIC_INFO_MSG_DIS + 1) * (CYCLIC_INFO_MSG_DIS_UNCHANGED + 1) * (CYCLIC_INFO_MSG_OVERDUE_THRESHOLD + 1)
		long timeoutInterval = (infoMsgDis + 1) * (infoMsgDisUnchanged + 1) * (overdueThreshold + 1);

		// convert to ms, 184 s per interval
		timeoutInterval = timeoutInterval * 184000L;

		if(log.isTraceEnabled())
		{
			log.trace("CyclicTimeoutUpdateCommand: Calculated timeout is [s]:" + timeoutInterval/1000);
		}

		return timeoutInterval;

	}


	/**
	 * Allows one retry per command instance. Any later failure, including one from the retried
	 * request, stops here.
	 */
	private void scheduleConfigurationDataRequestRetry() 
	{
		if(persistenceRequestRetried)
		{
			if(log.isTraceEnabled())
			{
				log.trace("Requesting configuration data from persistence failed again. Aborting.");
			}

			// Abort in order to avoid a retry loop at this point
			return;
		}

		// Mark that retry has been started
		this.persistenceRequestRetried = true;

		// The one-minute wait runs on its own thread, so the calling handler returns at once. If
		// interrupted, the request is not sent.
		new Thread()
		{
			@Override
			public void run()
			{
				try 
				{
					// Sleep a minute before the retry
					Thread.sleep(60000);
					sendConfigurationDataRequest(deviceID);
				} 
				catch (InterruptedException e) 
				{
					if(log.isTraceEnabled())
					{
						log.trace("Caught exception while waiting for configuration data request retry.",e);
					}
				}

			}
		}.start();

	}

}

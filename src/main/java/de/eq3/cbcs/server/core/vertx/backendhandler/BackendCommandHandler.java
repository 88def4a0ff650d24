/*
 * Parses each backend command into its typed DTO and dispatches it by category: common commands to
 * the common handler, access point commands to handleAccessPointCommand and the rest, when they
 * are device commands, to handleDeviceCommand. Checks go in a fixed order, first the access point,
 * then the device, then the channel, then per-command targets; each failed check publishes one
 * error notification through reply and stops. Valid commands go to the three subcommand handlers
 * built in start, except firmware updates, which are forwarded on the event bus.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.firmware.FirmwareUpdateSubsystem;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.BaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

/**
 * The API handler: takes the backend commands from "backend.command.hmip" and hands each to the
 * subcommand handler of its category. Answers go out as backend notifications.
 */
@WaitForCondition("persistent.data.loaded")
public class BackendCommandHandler extends Verticle implements Handler<Message<JsonObject>> {

	public static final String BACKEND_COMMAND_ADDRESS = "backend.command.hmip";

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(BackendCommandHandler.class);

	private CommonSubcommandHandler commonHandler;
	private AccessPointSubcommandHandler accessPointHandler;
	/**
	 * Although it is a LinkSubcommandHandler, it takes every device and link command in
	 * handleDeviceCommand.
	 */
	private LinkSubcommandHandler deviceHandler;

	@Override
	public void start() {
		super.start();
		// Built before the handler is registered, so no command can reach a null handler.
		commonHandler = new CommonSubcommandHandler(vertx);
		accessPointHandler = new AccessPointSubcommandHandler(vertx);
		deviceHandler = new LinkSubcommandHandler(vertx);
		vertx.eventBus().registerHandler(BACKEND_COMMAND_ADDRESS, this);
	}

	@Override
	public void handle(Message<JsonObject> message) {
		// The base parse only yields the type; the typed DTO is then filled from the same body.
		BaseCommandDTO baseCommand = new BaseCommandDTO();
		baseCommand.init(message.body());
		BackendCommandType commandType = baseCommand.getCommandType();
		ICommandDTO command = commandType.getCommandDTO();
		command.init(message.body());
		logger.debug("SYSTEM: backend command {} from {} ({})", commandType, command.getCallerId(), command.getRequestId());

		switch (commandType.getCategory()) {
		case BackendCommandType.BACKEND_COMMAND_CATEGORY_COMMON:
			// Every command in the common category is handled as an access point list request.
			commonHandler.handleGetAccessPointList(command.getCallerId(), command.getRequestId());
			break;
		case BackendCommandType.BACKEND_COMMAND_CATEGORY_ACCESS_POINT:
			handleAccessPointCommand(commandType, (AccessPointCommandDTO) command);
			break;
		default:
			// A command outside both categories that is not a device command gets UNKNOWN with no
			// access point id.
			if (command instanceof DeviceCommandDTO) {
				handleDeviceCommand(commandType, (DeviceCommandDTO) command);
			} else {
				reply(null, command, BackendNotificationType.UNKNOWN);
			}
			break;
		}
	}

	/**
	 * Device and link commands: the access point, the device and (for channel commands) the
	 * channel must be known.
	 */
	private void handleDeviceCommand(BackendCommandType commandType, DeviceCommandDTO command) {
		String callerID = command.getCallerId();
		int requestID = command.getRequestId();
		// getAccessPoint has already replied when it returns null.
		ShareableHMIPAccessPoint accessPoint = getAccessPoint(command);
		if (accessPoint == null) {
			return;
		}
		// A missing device id gives UNKNOWN_DEVICE without a lookup.
		ShareableHMIPDevice device = command.getDeviceId() == null ? null : accessPoint.getDeviceMap().get(command.getDeviceId());
		if (device == null) {
			reply(accessPoint.getID(), command, BackendNotificationType.UNKNOWN_DEVICE);
			return;
		}
		IChannel channel = null;
		// Only channel commands resolve a channel; for any other command the channel stays null
		// and is passed on as such.
		if (command instanceof DeviceChannelCommandDTO) {
			channel = device.getChannel(((DeviceChannelCommandDTO) command).getChannelIndex());
			if (channel == null) {
				reply(accessPoint.getID(), command, BackendNotificationType.INVALID_CHANNEL);
				return;
			}
		}
		switch (commandType) {
		case DEVICE_VALUE_SET:
			// A null deviant address means the device's own address is used.
			deviceHandler.handleSetValuesCommand(callerID, requestID, accessPoint, device, channel,
					((DeviceChannelValuesCommandDTO) command).getValues(), null);
			break;
		case DEVICE_VALUE_SET_DEVIANT_ADDRESS:
			DeviceChannelValuesDeviantAddressCommandDTO deviant = (DeviceChannelValuesDeviantAddressCommandDTO) command;
			deviceHandler.handleSetValuesCommand(callerID, requestID, accessPoint, device, channel, deviant.getValues(),
					deviant.getDeviantAddress());
			break;
		case DEVICE_CONFIG_RESTORE:
			deviceHandler.handleRestoreConfigCommand(callerID, requestID, accessPoint, device, channel);
			break;
		case DEVICE_CONFIG_CLONE:
			// The clone target must be in the same access point: a missing partner or device gives
			// UNKNOWN_DEVICE, a missing channel gives INVALID_CHANNEL.
			LinkPartnerDTO target = ((LinkCommandDTO) command).getLinkPartner();
			ShareableHMIPDevice targetDevice = target == null ? null : accessPoint.getDeviceMap().get(target.getLinkPartnerId());
			if (targetDevice == null || targetDevice.getChannel(target.getChannelIndex()) == null) {
				reply(accessPoint.getID(), command, targetDevice == null ? BackendNotificationType.UNKNOWN_DEVICE
						: BackendNotificationType.INVALID_CHANNEL);
			} else {
				deviceHandler.handleCloneConfigCommand(callerID, requestID, accessPoint, device, channel, targetDevice,
						targetDevice.getChannel(target.getChannelIndex()));
			}
			break;
		case DEVICE_VALUE_GET:
			deviceHandler.handleGetValuesCommand(callerID, requestID, accessPoint, device, channel);
			break;
		case DEVICE_CONFIG_GET:
			deviceHandler.handleGetConfigCommand(callerID, requestID, accessPoint, device, channel);
			break;
		case DEVICE_CONFIG_SET:
			deviceHandler.handleSetConfigCommand(callerID, requestID, accessPoint, device, channel,
					((DeviceChannelValuesCommandDTO) command).getValues());
			break;
		case DEVICE_CONFIG_ASK:
			deviceHandler.handleAskConfigCommand(callerID, requestID, accessPoint, device, channel);
			break;
		case DEVICE_SERVICE_ASK:
			deviceHandler.handleAskServiceCommand(callerID, requestID, accessPoint, device);
			break;
		case DEVICE_DO_UPDATE:
		case DEVICE_DO_UPDATE_CANCEL_PENDING:
			// Both update commands go to the firmware subsystem, differing only in the action
			// "update" or "cancel".
			vertx.eventBus().send(FirmwareUpdateSubsystem.FIRMWARE_UPDATE_ADDRESS, FirmwareUpdateSubsystem.createCommand(
					commandType == BackendCommandType.DEVICE_DO_UPDATE ? "update" : "cancel", accessPoint.getID(), device.getID(), callerID,
					requestID));
			break;
		case DEVICE_EXCLUDE:
			deviceHandler.handleExcludeCommand(callerID, requestID, accessPoint, device, ((DeviceExclusionCommandDTO) command).isForce());
			break;
		case LINK_CREATE:
			deviceHandler.handleCreateLinkCommand(callerID, requestID, accessPoint, device, channel, ((LinkCommandDTO) command).getLinkPartner());
			break;
		case LINK_REMOVE:
			deviceHandler.handleRemoveLinkCommand(callerID, requestID, accessPoint, device, channel, ((LinkCommandDTO) command).getLinkPartner());
			break;
		case LINKS_GET:
			deviceHandler.handleGetLinksCommand(callerID, requestID, accessPoint, device, channel);
			break;
		case LINKS_ASK:
			deviceHandler.handleAskLinksCommand(callerID, requestID, accessPoint, device, channel);
			break;
		case LINK_CONFIG_GET:
			deviceHandler.handleGetLinkConfigCommand(callerID, requestID, accessPoint, device, channel,
					((LinkCommandDTO) command).getLinkPartner());
			break;
		case LINK_CONFIG_SET:
			deviceHandler.handleSetLinkConfigCommand(callerID, requestID, accessPoint, device, channel,
					((LinkCommandDTO) command).getLinkPartner(), ((LinkValuesCommandDTO) command).getValues());
			break;
		case LINK_CONFIG_ASK:
			deviceHandler.handleAskLinkConfigCommand(callerID, requestID, accessPoint, device, channel,
					((LinkCommandDTO) command).getLinkPartner());
			break;
		default:
			reply(accessPoint.getID(), command, BackendNotificationType.UNKNOWN);
			break;
		}
	}

	/**
	 * @return the command's access point, or null after answering UNKNOWN_ACCESS_POINT
	 */
	private ShareableHMIPAccessPoint getAccessPoint(AccessPointCommandDTO command) {
		// A null access point id skips the lookup; the reply then carries the null id.
		ShareableHMIPAccessPoint accessPoint = command.getAccessPointId() == null ? null
				: accessPointHandler.getAccessPoints().get(command.getAccessPointId());
		if (accessPoint == null) {
			reply(command.getAccessPointId(), command, BackendNotificationType.UNKNOWN_ACCESS_POINT);
		}
		return accessPoint;
	}

	private void handleAccessPointCommand(BackendCommandType commandType, AccessPointCommandDTO command) {
		String callerID = command.getCallerId();
		int requestID = command.getRequestId();
		ShareableHMIPAccessPoint accessPoint = getAccessPoint(command);
		if (accessPoint == null) {
			return;
		}
		switch (commandType) {
		case LIST_DEVICES:
			accessPointHandler.handleListDevicesCommand(callerID, requestID, accessPoint);
			break;
		case INCLUSION_ALL:
			// Inclusion from every device is switched on; INCLUSION_STOP switches it off the same
			// way.
			accessPointHandler.handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_ALL);
			break;
		case INCLUSION_ONE:
			// Only the given device id is allowed to join; the with-key variant also passes the
			// device's key.
			accessPointHandler.handleInclusionWhitelistCommand(callerID, requestID, accessPoint,
					((DeviceCommandDTO) command).getDeviceId());
			break;
		case INCLUSION_ONE_WITH_KEY:
			DeviceInclusionWithKeyCommandDTO keyCommand = (DeviceInclusionWithKeyCommandDTO) command;
			accessPointHandler.handleInclusionWhitelistCommand(callerID, requestID, accessPoint, keyCommand.getDeviceId(),
					keyCommand.getDeviceKey());
			break;
		case INCLUSION_STOP:
			accessPointHandler.handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_OFF);
			break;
		case COPROCESSOR_FACTORY_RESET:
			accessPointHandler.handleCoprocessorFactoryResetCommand(callerID, requestID, accessPoint);
			break;
		case COPROCESSOR_GET_DUTY_CYCLE:
			accessPointHandler.handleCoprocessorGetDutyCycleCommand(callerID, requestID, accessPoint);
			break;
		case COPROCESSOR_GET_DEFAULT_IP:
			accessPointHandler.handleCoprocessorGetDefaultIpCommand(callerID, requestID, accessPoint);
			break;
		case COPROCESSOR_READD_LINKPARTNER:
			accessPointHandler.handleCoprocessorReaddLinkPartnerCommand(callerID, requestID, accessPoint);
			break;
		default:
			reply(accessPoint.getID(), command, BackendNotificationType.UNKNOWN);
			break;
		}
	}

	/**
	 * The access point handler only builds the notification; the access point id may be null.
	 */
	private void reply(String accessPointID, ICommandDTO command, BackendNotificationType type) {
		vertx.eventBus().publish(AbstractSubcommandHandler.BACKEND_NOTIFICATION_ADDRESS,
				accessPointHandler.createBackendNotificationMessage(accessPointID, command.getCallerId(), command.getRequestId(), type));
	}
}

package de.eq3.cbcs.server.core.vertx.backendhandler;

import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The memory bytes a configuration change writes: every parameter that shares a touched byte is
 * merged into it, untouched bytes are not written.
 */
public class DeviceConfigurationSubcommandHandlerTest {

	@Test
	public void mergesTheBitFieldsThatShareATouchedByte() throws Exception {
		new ChannelTypeReader("conf/devicedescriptions").loadChannelTypeDefinitions();
		ConfigurationDescription contact = ChannelTypeReader.getChannelTypeDescription("SHUTTER_CONTACT_TRANSCEIVER")
				.getConfigurationDescription();
		Map<String, Object> configuration = new HashMap<String, Object>();
		configuration.put("MSG_FOR_POS_A", "OPEN");
		configuration.put("MSG_FOR_POS_B", "CLOSED");
		configuration.put("MSG_FOR_POS_C", "NO_MSG");
		configuration.put("MSG_FOR_POS_D", "OPEN");
		configuration.put("EVENT_DELAY_UNIT", "S");
		configuration.put("EVENT_DELAY_VALUE", 1);
		Map<String, Object> changed = new HashMap<String, Object>();
		changed.put("MSG_FOR_POS_C", "CLOSED");

		// list 1 byte 2: A=2 at bits 6-7, B=1 at 4-5, C=1 at 2-3, D=2 at 0-1; byte 1 is not touched
		assertEquals("{1={2=150}}", DeviceConfigurationSubcommandHandler.toMemory(contact, configuration, changed).toString());

		changed.put("EVENT_DELAY_VALUE", 5);
		assertEquals("{1={1=69, 2=150}}", DeviceConfigurationSubcommandHandler.toMemory(contact, configuration, changed).toString());
	}
}

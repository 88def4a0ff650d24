/*
 * Loads the device descriptions shipped in conf/devicedescriptions and checks that three types
 * come back in a fixed order, each with channel 0 of a maintenance channel type first. It then
 * writes a channel type file to a temporary folder and expects loading it to fail with the entry's
 * name in the message.
 */
package de.eq3.cbcs.devicedescription.devicespecification;

import static org.junit.Assert.*;

import de.eq3.cbcs.devicedescription.*;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceDescriptionReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsShippedDevicesAndRejectsABrokenChannelType() throws Exception {
		// The channel types are loaded first, from the same folder, before the device descriptions
		// are read.
		new ChannelTypeReader("conf/devicedescriptions").loadChannelTypeDefinitions();
		List<String> types = new ArrayList<>();
		for (IDeviceDescription d : new DeviceDescriptionReader("conf/devicedescriptions").loadChannelTypeDefinitions()) {
			types.add(d.getType());
			ChannelDescription c = d.getChannelDescriptionList().get(0);
			assertEquals(0, c.getIndex());
			assertTrue(d.getType(), c.getChannelTypeDescription().getChannelType().name().startsWith("MAINTENANCE"));
		}
		assertEquals(Arrays.asList("RS-SWITCH", "RS-BUTTON", "RS-CONTACT"), types);

		Files.write(new File(folder.getRoot(), ChannelTypeReader.FILE_NAME).toPath(),
				"{\"channelTypes\": [{\"name\": \"BROKEN_ONE\", \"channelType\": \"MAINTENANCE\", \"master\": [\"NONE\"]}]}".getBytes());
		try {
			new ChannelTypeReader(folder.getRoot().getPath()).loadChannelTypeDefinitions();
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("BROKEN_ONE"));
		}
		// After the failed load, the type loaded earlier is still found by its name.
		assertNotNull(ChannelTypeReader.getChannelTypeDescription("MAINTENANCE"));
	}
}

package de.eq3.cbcs.devicedescription.devicespecification;

import static org.junit.Assert.*;

import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shipped channel types and devices load; a bad entry stops the load and is named. */
public class DeviceDescriptionReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsShippedDevicesAndRejectsABrokenChannelType() throws Exception {
		new ChannelTypeReader("conf/devicedescriptions").loadChannelTypeDefinitions();
		List<IDeviceDescription> devices = new DeviceDescriptionReader("conf/devicedescriptions")
				.loadChannelTypeDefinitions();
		List<String> types = new ArrayList<>();
		for (IDeviceDescription device : devices) {
			types.add(device.getType());
			assertEquals(0, device.getChannelDescriptionList().get(0).getIndex());
			assertTrue(device.getType(), device.getChannelDescriptionList().get(0).getChannelTypeDescription()
					.getChannelType().name().startsWith("MAINTENANCE"));
		}
		assertEquals(Arrays.asList("RS-SWITCH", "RS-BUTTON", "RS-CONTACT"), types);

		Files.write(new File(folder.getRoot(), ChannelTypeReader.FILE_NAME).toPath(),
				"{\"channelTypes\": [{\"name\": \"BROKEN_ONE\", \"master\": [\"NO_SUCH_PARAMETER\"]}]}".getBytes());
		try {
			new ChannelTypeReader(folder.getRoot().getPath()).loadChannelTypeDefinitions();
			fail("broken channel type accepted");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("BROKEN_ONE"));
		}
		assertNotNull(ChannelTypeReader.getChannelTypeDescription("MAINTENANCE"));
	}
}

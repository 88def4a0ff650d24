/*
 * Builds a switch device on one access point and gives channel 1 two partners: one established,
 * and one whose state the test changes. Each of the four pending link states must set both link
 * configuration pending and a pending transmission. Once every partner is established, both flags
 * must clear.
 */
package de.eq3.cbcs.devicemanagement;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationHandlerTest;

import org.junit.Test;

/**
 * A device has link configuration pending while any partner of any channel is still to be added,
 * configured or removed; anything to send keeps a transmission pending.
 */
public class HMIPDeviceTest {

	@Test
	public void keepsLinkConfigurationPendingUntilEveryPartnerIsEstablished() {
		ShareableHMIPDevice device = HMIPApplicationHandlerTest.createDevice(new ShareableHMIPAccessPoint("AP", new byte[3], "1"),
				"RS-SWITCH", "000002", (byte) 1);
		LinkPartner partner = new LinkPartner("B", 1, LinkState.TO_BE_ADDED);
		device.getChannel(1).getLinkPartners().add(partner);
		device.getChannel(1).getLinkPartners().add(new LinkPartner("C", 2, LinkState.ESTABLISHED));
		for (LinkState state : new LinkState[] { LinkState.TO_BE_ADDED, LinkState.TO_BE_ADDED_AND_CONFIGURED, LinkState.TO_BE_CONFIGURED,
				LinkState.TO_BE_REMOVED }) {
			partner.setState(state);
			// The flag is recomputed after each state change, before it is read.
			device.updateLinkConfigPending();
			assertTrue(state.name(), device.isLinkConfigPending() && device.isAnyTransmissionPending());
		}
		partner.setState(LinkState.ESTABLISHED);
		device.updateLinkConfigPending();
		assertFalse(device.isLinkConfigPending() || device.isAnyTransmissionPending());
	}
}

package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;

/**
 * The key exchange with the key server for the inclusion of one device.
 */
public interface KeyServerInterfaceDefinition {

	void execute(String accessPointID, byte[] accessPointNonce, byte[] joiningDeviceID, byte[] joiningDeviceNonce,
			byte[] joiningDeviceMIC, byte[] networkKeyEncrypted, byte[] networkKeyMIC, int firmwareVersion,
			InclusionKeyServerRequestDTO requestDTO);
}

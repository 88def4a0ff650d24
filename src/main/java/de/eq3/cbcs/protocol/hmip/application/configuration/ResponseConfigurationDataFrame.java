package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.ApplicationMessageType;
import de.eq3.cbcs.protocol.hmip.FrameContentType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a CONFIG_DATA frame: {@code list, channel, endReached(0/1), (index, value)…}, one part
 * of a configuration read.
 */
public class ResponseConfigurationDataFrame {

	private final byte parameterListNumber;
	private final int channelIndex;
	private final boolean endReached;
	private final List<ConfigurationData> configurationParameters = new ArrayList<ConfigurationData>();

	/**
	 * @throws IllegalArgumentException if the frame is no CONFIG_DATA frame or its data is malformed
	 */
	public ResponseConfigurationDataFrame(IHomeMaticIPFrame frame) {
		byte[] data = frame.getPayload();
		if (frame.getHeader().getFrameContentType() != FrameContentType.HM_IP_APPLICATION
				|| frame.getMessageType() != ApplicationMessageType.CONFIG_DATA) {
			throw new IllegalArgumentException("not a CONFIG_DATA frame");
		}
		if (data.length < 3 || (data.length - 3) % 2 != 0) {
			throw new IllegalArgumentException("CONFIG_DATA with " + data.length + " data bytes");
		}
		parameterListNumber = data[0];
		channelIndex = data[1] & 0xFF;
		endReached = data[2] != 0;
		for (int i = 3; i < data.length; i += 2) {
			configurationParameters.add(new ConfigurationData(data[i] & 0xFF, data[i + 1]));
		}
	}

	public byte getParameterListNumber() {
		return parameterListNumber;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public List<ConfigurationData> getConfigurationParameters() {
		return configurationParameters;
	}

	/** True for the last part of the list. */
	public boolean isEndReached() {
		return endReached;
	}
}

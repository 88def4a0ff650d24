package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The legacy description of a direct link between a sender and a receiver channel, an XML-RPC
 * struct. Paramsets and device descriptions of both ends are only present when asked for.
 */
public class LinkInfo extends RpcStruct {

	private static final long serialVersionUID = 1L;

	public String getSender() {
		return getString("SENDER");
	}

	public void setSender(String value) {
		set("SENDER", value);
	}

	public String getReceiver() {
		return getString("RECEIVER");
	}

	public void setReceiver(String value) {
		set("RECEIVER", value);
	}

	public void setName(String value) {
		set("NAME", value);
	}

	public void setDescription(String value) {
		set("DESCRIPTION", value);
	}

	public void setFlags(int value) {
		set("FLAGS", value);
	}

	public void setSenderParameter(RpcStruct value) {
		set("SENDER_PARAMSET", value);
	}

	public void setReceiverParameter(RpcStruct value) {
		set("RECEIVER_PARAMSET", value);
	}

	public void setSenderDesription(DeviceDescription value) {
		set("SENDER_DESCRIPTION", value);
	}

	public void setReceiverDesription(DeviceDescription value) {
		set("RECEIVER_DESCRIPTION", value);
	}
}

package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * Name and description of a direct link, an XML-RPC struct.
 */
public class LinkShortInfo extends RpcStruct {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return getString("NAME");
	}

	public void setName(String value) {
		set("NAME", value);
	}

	public String getDescription() {
		return getString("DESCRIPTION");
	}

	public void setDescription(String value) {
		set("DESCRIPTION", value);
	}
}

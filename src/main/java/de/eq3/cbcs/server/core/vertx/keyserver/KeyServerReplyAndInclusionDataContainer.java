/*
 * Holds a parsed key server reply together with the inclusion request it answers, as the single
 * argument ReplyHandler passes to its observers; both fields can be replaced through setters.
 */
package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;

import org.vertx.java.core.json.JsonObject;

public class KeyServerReplyAndInclusionDataContainer {

	private JsonObject keyServerReply;
	private InclusionKeyServerRequestDTO inclusionRequest;
	
	/**
	 * Neither argument is checked, so either field may be null.
	 */
	public KeyServerReplyAndInclusionDataContainer(JsonObject keyServerReply, InclusionKeyServerRequestDTO inclusionRequest) {
		this.keyServerReply = keyServerReply;
		this.inclusionRequest = inclusionRequest;
	}

	public JsonObject getKeyServerReply() {
		return keyServerReply;
	}

	public void setKeyServerReply(JsonObject keyServerReply) {
		this.keyServerReply = keyServerReply;
	}

	public InclusionKeyServerRequestDTO getInclusionRequest() {
		return inclusionRequest;
	}

	public void setInclusionRequest(InclusionKeyServerRequestDTO inclusionRequest) {
		this.inclusionRequest = inclusionRequest;
	}

	
}

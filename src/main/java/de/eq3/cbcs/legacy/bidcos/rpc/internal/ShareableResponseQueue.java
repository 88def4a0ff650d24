package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import java.util.concurrent.LinkedBlockingQueue;

import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.Shareable;

/**
 * The queue a legacy request waits on for its answers; kept in the shared map
 * "legacy.response.queue" under the request id, filled by the legacy notification handler.
 */
public class ShareableResponseQueue extends LinkedBlockingQueue<JsonObject> implements Shareable {

	private static final long serialVersionUID = 1L;
}

package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.http.HttpServerRequest;
import org.vertx.java.core.http.HttpServerResponse;

/**
 * The HTTP front of the legacy XML-RPC API: answers each request with the reply of
 * {@link LegacyAPIWorker}, or 500 if none comes.
 */
public class BasicAPIHttpVertxHandler implements Handler<HttpServerRequest> {

	private static final Pattern XML_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(BasicAPIHttpVertxHandler.class);

	private final Vertx vertx;

	public BasicAPIHttpVertxHandler(Vertx vertx) {
		this.vertx = vertx;
	}

	@Override
	public void handle(final HttpServerRequest request) {
		// the longest wait for the worker: legacy calls wait up to their own timeout, some several times
		request.bodyHandler(body -> vertx.eventBus().sendWithTimeout("legacy.api", decode(body.getBytes()), 300000,
				(AsyncResult<Message<String>> reply) -> {
					HttpServerResponse response = request.response();
					if (reply.succeeded() && reply.result().body() != null) {
						response.setStatusCode(200);
						response.putHeader("Content-Type", "text/xml");
						response.end(reply.result().body());
					} else {
						logger.warn("No answer of the legacy API: {}", reply.cause());
						response.setStatusCode(500);
						response.end();
					}
				}));
	}

	/** the body as text, in the encoding its XML declaration names (UTF-8 if none) */
	private static String decode(byte[] body) {
		String head = new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1);
		Matcher matcher = XML_ENCODING.matcher(head);
		if (matcher.find()) {
			try {
				return new String(body, Charset.forName(matcher.group(1)));
			} catch (IllegalArgumentException e) {
				logger.debug("Unknown request encoding {}, read as UTF-8", matcher.group(1));
			}
		}
		return new String(body, StandardCharsets.UTF_8);
	}
}

package de.eq3.cbcs.server.local;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A home-automation central as the tests play it: an XML-RPC listener that records the bodies of
 * the calls it gets and answers each with an empty value (an empty array for listDevices).
 */
public class CentralListener implements AutoCloseable {

	private final HttpServer server;
	private final List<String> calls = new CopyOnWriteArrayList<String>();

	public CentralListener() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			calls.add(body);
			String value = body.contains("<methodName>listDevices</methodName>") || body.contains("system.multicall")
					? "<array><data></data></array>" : "<string></string>";
			byte[] answer = ("<?xml version=\"1.0\"?><methodResponse><params><param><value>" + value
					+ "</value></param></params></methodResponse>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Waits for a call to the method whose body contains all the given texts, and returns it.
	 */
	public String awaitCall(String method, String... texts) throws Exception {
		String[] found = new String[1];
		TestServer.waitFor(() -> {
			for (String call : calls) {
				if (call.contains(method) && containsAll(call, texts)) {
					found[0] = call;
					return true;
				}
			}
			return false;
		}, method + " with " + String.join(", ", texts));
		return found[0];
	}

	public boolean hasCall(String method, String... texts) {
		return calls.stream().anyMatch(call -> call.contains(method) && containsAll(call, texts));
	}

	private static boolean containsAll(String call, String... texts) {
		for (String text : texts) {
			if (!call.contains(text)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}

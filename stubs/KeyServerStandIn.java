/*
 * Serves POST /ccm/gateway on the loopback address: it checks two 4-byte SHA-256 MICs in the JSON
 * request, decrypts the network key with a key derived from the access point id and encrypts it
 * again with the key derived from the joining device id. The result is returned as upper-case hex,
 * or an ERROR status, and each reply is sent chunked in two halves.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the vendor's key server: answers POST /ccm/gateway on 127.0.0.1 by re-wrapping
 * the access point's network key for the joining device (stubs/README.md, "Pairing keys").
 *
 * Usage: java stubs/KeyServerStandIn.java [port]   (default 8181)
 */
public class KeyServerStandIn {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
		server.createContext("/ccm/gateway", KeyServerStandIn::handle);
		server.start();
		System.out.println("key server listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	static void handle(HttpExchange exchange) throws IOException {
		String reply;
		int code = 200;
		if (!exchange.getRequestMethod().equals("POST")) {
			code = 405;
			reply = "{\"status\": \"ERROR\"}";
		} else {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("request: " + request);
			reply = answer(request);
		}
		System.out.println("reply: " + reply);
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, 0); // chunked: the body goes out in two parts
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body, 0, body.length / 2);
			out.flush();
			out.write(body, body.length / 2, body.length - body.length / 2);
		}
	}

	static String answer(String request) {
		String deviceId = field(request, "joiningDeviceID");
		try {
			String apId = field(request, "accessPointID").toUpperCase();
			byte[] apNonce = hex(field(request, "accessPointNonce"));
			byte[] encrypted = hex(field(request, "networkKeyEncrypted"));
			byte[] networkKeyMic = hex(field(request, "networkKeyMIC"));
			byte[] deviceNonce = hex(field(request, "joiningDeviceNonce"));
			byte[] deviceMic = hex(field(request, "joiningDeviceMIC"));
			byte[] deviceKey = key("dev:" + deviceId.toUpperCase());
			if (!Arrays.equals(networkKeyMic, mic(apNonce, encrypted))) {
				return error(deviceId, "networkKeyMIC does not match");
			}
			if (!Arrays.equals(deviceMic, mic(deviceKey, deviceNonce))) {
				return error(deviceId, "joiningDeviceMIC does not match");
			}
			byte[] networkKey = aes(Cipher.DECRYPT_MODE, key("ap:" + apId), encrypted);
			String wrapped = HexFormat.of().withUpperCase().formatHex(aes(Cipher.ENCRYPT_MODE, deviceKey, networkKey));
			return "{\"joiningDeviceID\": \"" + deviceId + "\", \"networkKeyEncrypted\": \"" + wrapped + "\", \"status\": \"OK\"}";
		} catch (RuntimeException e) {
			return error(deviceId, e.toString());
		}
	}

	static String error(String deviceId, String reason) {
		System.out.println("error: " + reason);
		return "{\"joiningDeviceID\": \"" + (deviceId == null ? "" : deviceId) + "\", \"status\": \"ERROR\"}";
	}

	/** The value of a JSON string field, or null. */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static byte[] hex(String text) {
		if (text == null) {
			throw new IllegalArgumentException("field missing");
		}
		return HexFormat.of().parseHex(text);
	}

	static byte[] key(String text) {
		return Arrays.copyOf(sha256(text.getBytes(StandardCharsets.US_ASCII)), 16);
	}

	static byte[] mic(byte[] first, byte[] second) {
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return Arrays.copyOf(sha256(both), 4);
	}

	static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] aes(int mode, byte[] key, byte[] block) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

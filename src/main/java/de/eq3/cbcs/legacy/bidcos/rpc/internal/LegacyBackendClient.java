/*
 * Wraps an Apache XML-RPC client bound to one central's callback URL and offers one typed method
 * per callback. Each call goes through execute, which sorts library failures into RpcIOException
 * when HTTP or I/O failed and RpcSerializationException otherwise. The class itself never changes
 * its retry count; callers raise and reset it. LegacyTypeFactory is also used by LegacyAPIWorker,
 * so requests sent and responses written here encode values the same way without extensions.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcHttpTransportException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.serializer.DoubleSerializer;
import org.apache.xmlrpc.serializer.I4Serializer;
import org.apache.xmlrpc.serializer.StringSerializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Calls a registered central back over plain XML-RPC; {@link RpcIOException} means it could not
 * be reached. The retry count is kept for the caller.
 */
public class LegacyBackendClient {

	private final String interfaceId;
	private final String httpUrl;
	private final XmlRpcClient client;
	/**
	 * Starts at 0 for each new client; atomic, as callers may update it from other threads, such
	 * as the one InterfaceInitializer starts.
	 */
	private final AtomicInteger retryCount = new AtomicInteger();

	/** The encoding of the requests is UTF-8 when null. */
	public LegacyBackendClient(String interfaceId, String httpUrl, String encoding) throws MalformedURLException {
		this.interfaceId = interfaceId;
		this.httpUrl = httpUrl;

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		// new URL throws MalformedURLException before anything else is built, which is how callers
		// reject a bad registration.
		config.setServerURL(new URL(httpUrl));
		config.setEnabledForExtensions(false);
		// Timeouts in milliseconds: 5 seconds to connect, 10 seconds to wait for the reply.
		config.setConnectionTimeout(5000);
		config.setReplyTimeout(10000);
		config.setEncoding(encoding == null ? XmlRpcStreamConfig.UTF8_ENCODING : encoding);

		client = new XmlRpcClient();
		client.setConfig(config);
		// Uses the transport built on the JDK's URLConnection.
		client.setTransportFactory(new XmlRpcSunHttpTransportFactory(client));
		// Needed because extensions are off: it makes null, Byte, Short, Long and Float writable.
		client.setTypeFactory(new LegacyTypeFactory(client));
	}

	public void event(String interfaceId, String address, String key, Object value) throws RpcIOException, RpcSerializationException {
		// A null value goes out as an empty string.
		execute("event", interfaceId, address, key, value);
	}

	public void newDevices(String interfaceId, DeviceDescription[] descriptions) throws RpcIOException, RpcSerializationException {
		execute("newDevices", interfaceId, descriptions);
	}

	public void deleteDevices(String interfaceId, String[] addresses) throws RpcIOException, RpcSerializationException {
		execute("deleteDevices", interfaceId, addresses);
	}

	public void readdedDevice(String interfaceId, String[] addresses) throws RpcIOException, RpcSerializationException {
		execute("readdedDevice", interfaceId, addresses);
	}

	public void firmwareUpdateStatusChanged(String interfaceId, String deviceId, int state) throws RpcIOException, RpcSerializationException {
		execute("firmwareUpdateStatusChanged", interfaceId, deviceId, state);
	}

	/** sends all requests in one system.multicall */
	public void multicall(RpcRequest[] requests) throws RpcIOException, RpcSerializationException {
		// Each request becomes a struct {methodName, params}, the form system.multicall takes;
		// e.g. two requests give one param holding an array of two structs.
		Object[] calls = new Object[requests.length];
		for (int i = 0; i < requests.length; i++) {
			Map<String, Object> call = new HashMap<String, Object>();
			call.put("methodName", requests[i].getMethod());
			call.put("params", requests[i].getParams());
			calls[i] = call;
		}
		// Wrapping calls in a new array keeps varargs from spreading the calls into separate
		// params.
		execute("system.multicall", new Object[] { calls });
	}

	/** the devices the central knows for the interface: an array of structs with ADDRESS */
	public Object[] listDevices(String interfaceId) throws RpcIOException, RpcSerializationException {
		Object result = execute("listDevices", interfaceId);
		// A reply that is no array, an empty string for instance, gives an empty array, so callers
		// see no known devices.
		return result instanceof Object[] ? (Object[]) result : new Object[0];
	}

	public String getHttpURL() {
		return httpUrl;
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public int getRetryCount() {
		return retryCount.get();
	}

	public void incRetryCount() {
		retryCount.incrementAndGet();
	}

	public void resetRetryCount() {
		retryCount.set(0);
	}

	private Object execute(String method, Object... params) throws RpcIOException, RpcSerializationException {
		try {
			return client.execute(method, params);
		} catch (XmlRpcException e) {
			String message = method + " to " + httpUrl + " failed: " + e.getMessage();
			// an HTTP error means the callback URL does not serve XML-RPC (any more)
			if (e instanceof XmlRpcHttpTransportException
					|| e.getCause() instanceof IOException && !(e.getCause() instanceof UnsupportedEncodingException))
				throw new RpcIOException(message, e);
			// Faults returned by the central and parse errors end here as well.
			throw new RpcSerializationException(message, e);
		} catch (RuntimeException e) {
			// Runtime failures inside the client are reported as serialization errors too.
			throw new RpcSerializationException(method + " to " + httpUrl + " failed: " + e, e);
		}
	}

	/** Writes the types plain XML-RPC lacks as int, double or (null) empty string. */
	static class LegacyTypeFactory extends TypeFactoryImpl {

		private static final TypeSerializer INT_SERIALIZER = new I4Serializer();
		private static final TypeSerializer DOUBLE_SERIALIZER = new DoubleSerializer();
		private static final TypeSerializer EMPTY_STRING_SERIALIZER = new StringSerializer() {
			@Override
			public void write(ContentHandler handler, Object object) throws SAXException {
				// Ignores the object and writes an empty string, which is how null is sent.
				super.write(handler, "");
			}
		};

		LegacyTypeFactory(XmlRpcController controller) {
			super(controller);
		}

		@Override
		public TypeSerializer getSerializer(XmlRpcStreamConfig config, Object object) throws SAXException {
			// With extensions enabled, the library's default serializers apply unchanged.
			if (!config.isEnabledForExtensions()) {
				if (object == null)
					return EMPTY_STRING_SERIALIZER;
				if (object instanceof Byte || object instanceof Short)
					return INT_SERIALIZER;
				if (object instanceof Long) {
					long value = (Long) object;
					// Longs in int range go as i4 and larger ones as double, e.g. 5L as int 5 and
					// 3000000000L as a double, which holds it exactly.
					return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? INT_SERIALIZER : DOUBLE_SERIALIZER;
				}
				// Float is widened and written as double.
				if (object instanceof Float)
					return DOUBLE_SERIALIZER;
			}
			return super.getSerializer(config, object);
		}
	}
}

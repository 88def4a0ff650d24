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
 * Calls a registered central back over XML-RPC (its callback URL, plain XML-RPC without
 * extensions). Every call throws {@link RpcIOException} when the central cannot be reached and
 * {@link RpcSerializationException} when it answers with a fault or with something unreadable.
 * The retry count is kept by the caller to drop centrals that stay unreachable.
 */
public class LegacyBackendClient {

	private static final int CONNECTION_TIMEOUT_MS = 5000;
	private static final int REPLY_TIMEOUT_MS = 10000;

	private final String interfaceId;
	private final String httpUrl;
	private final XmlRpcClient client;
	private final AtomicInteger retryCount = new AtomicInteger();

	/**
	 * @param interfaceId the id the central registered with
	 * @param httpUrl the central's callback URL (http)
	 * @param encoding the character encoding of the requests, UTF-8 when null
	 * @throws MalformedURLException when the URL is not valid
	 */
	public LegacyBackendClient(String interfaceId, String httpUrl, String encoding) throws MalformedURLException {
		this.interfaceId = interfaceId;
		this.httpUrl = httpUrl;

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(httpUrl));
		config.setEnabledForExtensions(false);
		config.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
		config.setReplyTimeout(REPLY_TIMEOUT_MS);
		config.setEncoding(encoding == null ? XmlRpcStreamConfig.UTF8_ENCODING : encoding);

		this.client = new XmlRpcClient();
		this.client.setConfig(config);
		this.client.setTransportFactory(new XmlRpcSunHttpTransportFactory(this.client));
		this.client.setTypeFactory(new LegacyTypeFactory(this.client));
	}

	/** sends one value change of a channel */
	public void event(String interfaceId, String address, String key, Object value) throws RpcIOException, RpcSerializationException {
		execute("event", interfaceId, address, key, value);
	}

	/** announces new devices and channels */
	public void newDevices(String interfaceId, DeviceDescription[] descriptions) throws RpcIOException, RpcSerializationException {
		execute("newDevices", interfaceId, descriptions);
	}

	/** announces deleted devices and channels by address */
	public void deleteDevices(String interfaceId, String[] addresses) throws RpcIOException, RpcSerializationException {
		execute("deleteDevices", interfaceId, addresses);
	}

	/** announces devices and channels that were included again */
	public void readdedDevice(String interfaceId, String[] addresses) throws RpcIOException, RpcSerializationException {
		execute("readdedDevice", interfaceId, addresses);
	}

	/** announces a changed firmware update state of a device */
	public void firmwareUpdateStatusChanged(String interfaceId, String deviceId, int state)
			throws RpcIOException, RpcSerializationException {
		execute("firmwareUpdateStatusChanged", interfaceId, deviceId, state);
	}

	/** sends all requests in one system.multicall */
	public void multicall(RpcRequest[] requests) throws RpcIOException, RpcSerializationException {
		Object[] calls = new Object[requests.length];
		for (int i = 0; i < requests.length; i++) {
			Map<String, Object> call = new HashMap<String, Object>();
			call.put("methodName", requests[i].getMethod());
			call.put("params", requests[i].getParams());
			calls[i] = call;
		}
		execute("system.multicall", new Object[] { calls });
	}

	/** the devices the central knows for the interface: an array of structs with ADDRESS */
	public Object[] listDevices(String interfaceId) throws RpcIOException, RpcSerializationException {
		Object result = execute("listDevices", interfaceId);
		if (result instanceof Object[])
			return (Object[]) result;
		throw new RpcSerializationException("listDevices of " + httpUrl + " answered no array: " + result);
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
		} catch (XmlRpcHttpTransportException e) {
			// the callback URL does not serve XML-RPC (any more)
			throw new RpcIOException(method + " to " + httpUrl + " failed: HTTP " + e.getStatusCode() + " " + e.getStatusMessage(), e);
		} catch (XmlRpcException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException && !(cause instanceof UnsupportedEncodingException))
				throw new RpcIOException(method + " to " + httpUrl + " failed: " + e.getMessage(), e);
			if (cause == null)
				throw new RpcSerializationException(method + " to " + httpUrl + " answered fault " + e.code + ": " + e.getMessage(), e);
			throw new RpcSerializationException(method + " to " + httpUrl + " failed: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new RpcSerializationException(method + " to " + httpUrl + " failed: " + e, e);
		}
	}

	/**
	 * Writes the Java types that plain XML-RPC lacks as the nearest plain type instead of failing:
	 * Byte/Short and Long within int range as int, larger Long and Float as double, null as empty
	 * string. Used for the requests here and for the answers of the legacy API.
	 */
	static class LegacyTypeFactory extends TypeFactoryImpl {

		private static final TypeSerializer INT_SERIALIZER = new I4Serializer();
		private static final TypeSerializer DOUBLE_SERIALIZER = new DoubleSerializer();
		private static final TypeSerializer EMPTY_STRING_SERIALIZER = new StringSerializer() {
			@Override
			public void write(ContentHandler handler, Object object) throws SAXException {
				super.write(handler, "");
			}
		};

		LegacyTypeFactory(XmlRpcController controller) {
			super(controller);
		}

		@Override
		public TypeSerializer getSerializer(XmlRpcStreamConfig config, Object object) throws SAXException {
			if (!config.isEnabledForExtensions()) {
				if (object == null)
					return EMPTY_STRING_SERIALIZER;
				if (object instanceof Byte || object instanceof Short)
					return INT_SERIALIZER;
				if (object instanceof Long) {
					long value = (Long) object;
					return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? INT_SERIALIZER : DOUBLE_SERIALIZER;
				}
				if (object instanceof Float)
					return DOUBLE_SERIALIZER;
			}
			return super.getSerializer(config, object);
		}
	}
}

package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.LegacyServiceHandler;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.contract.WaitForDeployment;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.xmlrpc.XmlRpcConfig;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.common.XmlRpcWorkerFactory;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.DefaultXMLWriterFactory;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.serializer.XmlWriterFactory;
import org.apache.xmlrpc.util.SAXParsers;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The legacy XML-RPC API: answers "legacy.api" (request bodies from
 * {@link BasicAPIHttpVertxHandler}) by decoding the XML-RPC call, invoking the method of
 * {@link LegacyServiceHandler} whose {@link RpcMethod} name and argument count match, and
 * replying with the encoded result or fault. Also answers system.multicall and
 * system.listMethods. Runs as a worker, since the legacy calls wait for the devices' answers.
 * Config: "responseTimeout" (seconds, default 30), "localReplacementUrl" (default 127.0.0.1).
 */
@WaitForCondition("persistent.data.loaded")
@WaitForDeployment("de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyNotificationHandler")
public class LegacyAPIWorker extends Verticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyAPIWorker.class);

	private static final int FAULT_GENERAL = -1;
	private static final String MULTICALL = "system.multicall";
	private static final String LIST_METHODS = "system.listMethods";

	/** the methods of the service handler by XML-RPC name */
	private static final Map<String, List<Method>> RPC_METHODS = findRpcMethods();

	private final XmlRpcHttpRequestConfigImpl xmlRpcConfig = new XmlRpcHttpRequestConfigImpl();
	private final XmlWriterFactory writerFactory = new DefaultXMLWriterFactory();
	private final TypeFactory typeFactory;
	private LegacyServiceHandler serviceHandler;

	public LegacyAPIWorker() {
		this(null);
	}

	/** for use without Vert.x: answers the requests with the given service handler */
	LegacyAPIWorker(LegacyServiceHandler serviceHandler) {
		this.serviceHandler = serviceHandler;
		xmlRpcConfig.setEncoding(XmlRpcStreamConfig.UTF8_ENCODING);
		xmlRpcConfig.setEnabledForExtensions(false);
		XmlRpcController controller = new XmlRpcController() {
			@Override
			protected XmlRpcWorkerFactory getDefaultXmlRpcWorkerFactory() {
				return null;
			}

			@Override
			public XmlRpcConfig getConfig() {
				return xmlRpcConfig;
			}
		};
		typeFactory = new LegacyBackendClient.LegacyTypeFactory(controller);
	}

	@Override
	public void start() {
		super.start();
		JsonObject config = getContainer().config();
		long responseTimeout = 30;
		Object timeoutValue = config.getValue("responseTimeout");
		if (timeoutValue instanceof Number) {
			responseTimeout = ((Number) timeoutValue).longValue();
		} else if (timeoutValue != null) {
			try {
				responseTimeout = Long.parseLong(timeoutValue.toString().trim());
			} catch (NumberFormatException e) {
				logger.warn("Bad responseTimeout {}, using {} s", timeoutValue, responseTimeout);
			}
		}
		String localReplacementUrl = config.getString("localReplacementUrl", "127.0.0.1");

		serviceHandler = new LegacyServiceHandler(getVertx(), responseTimeout, localReplacementUrl);
		serviceHandler.startReinitialization();

		getVertx().eventBus().registerHandler("legacy.api", new Handler<Message<String>>() {
			@Override
			public void handle(Message<String> message) {
				message.reply(handleRequest(message.body()));
			}
		});
		logger.debug("LegacyAPIWorker started, response timeout {} s", responseTimeout);
	}

	/**
	 * Answers one XML-RPC request.
	 *
	 * @param xml the request body
	 * @return the XML-RPC response (result or fault)
	 */
	String handleRequest(String xml) {
		String methodName;
		Object[] params;
		try {
			XmlRpcRequestParser parser = new XmlRpcRequestParser(xmlRpcConfig, typeFactory);
			XMLReader reader = SAXParsers.newXMLReader();
			reader.setContentHandler(parser);
			reader.setErrorHandler(new DefaultHandler()); // throws on fatal errors instead of printing them
			reader.parse(new InputSource(new StringReader(xml == null ? "" : xml)));
			methodName = parser.getMethodName();
			List<?> paramList = parser.getParams();
			params = paramList == null ? new Object[0] : paramList.toArray();
		} catch (Exception e) {
			logger.debug("Invalid XML-RPC request: {}", e.getMessage());
			return writeFault(FAULT_GENERAL, "invalid request: " + e.getMessage());
		}
		if (logger.isTraceEnabled())
			logger.trace("XML-RPC call {} with {} parameters", methodName, params.length);
		try {
			return writeResult(call(methodName, params, true));
		} catch (RpcRemoteException e) {
			return writeFault(e.getCode(), e.getMessage());
		}
	}

	/** invokes one call; faults are thrown */
	private Object call(String methodName, Object[] params, boolean multicallAllowed) {
		if (MULTICALL.equals(methodName) && multicallAllowed)
			return multicall(params);
		if (LIST_METHODS.equals(methodName)) {
			TreeSet<String> names = new TreeSet<String>(RPC_METHODS.keySet());
			names.add(MULTICALL);
			names.add(LIST_METHODS);
			return names.toArray(new String[names.size()]);
		}
		Method method = findMethod(methodName, params.length);
		Object[] arguments = convertArguments(method, params);
		try {
			Object result = method.invoke(serviceHandler, arguments);
			return method.getReturnType() == void.class || result == null ? "" : result;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			if (cause instanceof RpcRemoteException)
				throw (RpcRemoteException) cause;
			logger.debug("XML-RPC method " + methodName + " failed", cause);
			throw new RpcRemoteException(FAULT_GENERAL, message(cause));
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new RpcRemoteException(FAULT_GENERAL, message(e));
		}
	}

	/** each call's result as one-element array, or its fault as struct {faultCode, faultString} */
	private Object[] multicall(Object[] params) {
		if (params.length != 1 || !(params[0] instanceof Object[]))
			throw new RpcRemoteException(FAULT_GENERAL, MULTICALL + " expects one array of calls");
		Object[] calls = (Object[]) params[0];
		Object[] results = new Object[calls.length];
		for (int i = 0; i < calls.length; i++) {
			try {
				if (!(calls[i] instanceof Map))
					throw new RpcRemoteException(FAULT_GENERAL, "call is no struct");
				Map<?, ?> call = (Map<?, ?>) calls[i];
				Object name = call.get("methodName");
				Object callParams = call.get("params");
				if (!(name instanceof String))
					throw new RpcRemoteException(FAULT_GENERAL, "methodName missing");
				if (callParams != null && !(callParams instanceof Object[]))
					throw new RpcRemoteException(FAULT_GENERAL, "params is no array");
				if (MULTICALL.equals(name))
					throw new RpcRemoteException(FAULT_GENERAL, "recursive " + MULTICALL + " forbidden");
				results[i] = new Object[] { call((String) name, callParams == null ? new Object[0] : (Object[]) callParams, false) };
			} catch (RpcRemoteException e) {
				Map<String, Object> fault = new HashMap<String, Object>();
				fault.put("faultCode", e.getCode());
				fault.put("faultString", e.getMessage() == null ? "" : e.getMessage());
				results[i] = fault;
			}
		}
		return results;
	}

	/**
	 * The method of that name taking exactly that many arguments, else the one with the fewest
	 * further parameters that may all be left null.
	 */
	private static Method findMethod(String methodName, int argumentCount) {
		List<Method> candidates = RPC_METHODS.get(methodName);
		if (candidates == null)
			throw new RpcRemoteException(FAULT_GENERAL, "unknown method");
		Method best = null;
		for (Method method : candidates) {
			Class<?>[] types = method.getParameterTypes();
			if (types.length == argumentCount)
				return method;
			if (types.length > argumentCount && (best == null || types.length < best.getParameterTypes().length)) {
				boolean missingMayBeNull = true;
				for (int i = argumentCount; i < types.length; i++) {
					if (types[i].isPrimitive())
						missingMayBeNull = false;
				}
				if (missingMayBeNull)
					best = method;
			}
		}
		if (best == null)
			throw new RpcRemoteException(FAULT_GENERAL, "invalid number of arguments for " + methodName + ": " + argumentCount);
		return best;
	}

	private static Object[] convertArguments(Method method, Object[] params) {
		Class<?>[] types = method.getParameterTypes();
		Object[] arguments = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			try {
				arguments[i] = i < params.length ? convert(params[i], types[i]) : null;
			} catch (IllegalArgumentException e) {
				throw new RpcRemoteException(FAULT_GENERAL, "invalid argument " + (i + 1) + ": " + e.getMessage());
			}
		}
		return arguments;
	}

	/** converts a decoded XML-RPC value to the declared parameter type */
	private static Object convert(Object value, Class<?> type) {
		if (value == null) {
			if (type.isPrimitive())
				throw new IllegalArgumentException("no value");
			return null;
		}
		if (type == String.class) {
			if (value instanceof String || value instanceof Number || value instanceof Boolean)
				return value.toString();
		} else if (type == Integer.class || type == int.class) {
			if (value instanceof Integer)
				return value;
			if (value instanceof Number)
				return ((Number) value).intValue();
			if (value instanceof Boolean)
				return ((Boolean) value) ? 1 : 0;
			if (value instanceof String) {
				try {
					return Integer.valueOf(((String) value).trim());
				} catch (NumberFormatException e) {
					// reported below
				}
			}
		} else if (type == Boolean.class || type == boolean.class) {
			if (value instanceof Boolean)
				return value;
			if (value instanceof Number)
				return ((Number) value).intValue() != 0;
			if (value instanceof String) {
				String text = ((String) value).trim();
				if ("true".equalsIgnoreCase(text) || "1".equals(text))
					return Boolean.TRUE;
				if ("false".equalsIgnoreCase(text) || "0".equals(text))
					return Boolean.FALSE;
			}
		} else if (type == Double.class || type == double.class) {
			if (value instanceof Number)
				return ((Number) value).doubleValue();
			if (value instanceof String) {
				try {
					return Double.valueOf(((String) value).trim());
				} catch (NumberFormatException e) {
					// reported below
				}
			}
		} else if (type == RpcStruct.class) {
			if (value instanceof RpcStruct)
				return value;
			if (value instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, ?> map = (Map<String, ?>) value;
				return new RpcStruct(map);
			}
		} else if (type.isArray()) {
			if (type.isInstance(value) && type.getComponentType() == Object.class)
				return value;
			Object[] elements = value instanceof Object[] ? (Object[]) value : value instanceof List ? ((List<?>) value).toArray() : null;
			if (elements != null) {
				Object array = Array.newInstance(type.getComponentType(), elements.length);
				for (int i = 0; i < elements.length; i++) {
					Array.set(array, i, convert(elements[i], type.getComponentType()));
				}
				return array;
			}
		} else if (type.isInstance(value)) {
			return value;
		}
		throw new IllegalArgumentException("expected " + type.getSimpleName() + ", got " + value.getClass().getSimpleName());
	}

	private String writeResult(Object result) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new XmlRpcWriter(xmlRpcConfig, writerFactory.getXmlWriter(xmlRpcConfig, out), typeFactory)
					.write(xmlRpcConfig, result);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.debug("XML-RPC result could not be written", e);
			return writeFault(FAULT_GENERAL, "result could not be written: " + e.getMessage());
		}
	}

	private String writeFault(int code, String message) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new XmlRpcWriter(xmlRpcConfig, writerFactory.getXmlWriter(xmlRpcConfig, out), typeFactory)
					.write(xmlRpcConfig, code, message);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// cannot happen with a string and an int; answer something valid anyway
			logger.error("XML-RPC fault could not be written", e);
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><fault><value><struct>"
					+ "<member><name>faultCode</name><value><i4>" + FAULT_GENERAL + "</i4></value></member>"
					+ "<member><name>faultString</name><value>internal error</value></member>"
					+ "</struct></value></fault></methodResponse>";
		}
	}

	private static String message(Throwable t) {
		return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
	}

	private static Map<String, List<Method>> findRpcMethods() {
		Map<String, List<Method>> methods = new HashMap<String, List<Method>>();
		for (Method method : LegacyServiceHandler.class.getMethods()) {
			RpcMethod rpcMethod = method.getAnnotation(RpcMethod.class);
			if (rpcMethod == null)
				continue;
			List<Method> named = methods.get(rpcMethod.value());
			if (named == null) {
				named = new ArrayList<Method>();
				methods.put(rpcMethod.value(), named);
			}
			named.add(method);
		}
		for (Map.Entry<String, List<Method>> entry : methods.entrySet()) {
			entry.setValue(Collections.unmodifiableList(entry.getValue()));
		}
		return Collections.unmodifiableMap(methods);
	}
}

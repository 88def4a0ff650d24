/*
 * Turns XML-RPC request strings received on the event bus into reflective calls on one
 * LegacyServiceHandler, and replies with the written response. At class load the static block maps
 * each RpcMethod name to its annotated methods; start builds the handler from the config and
 * registers the bus handler. A request goes through handleRequest, which parses it, then call,
 * which answers system.multicall and system.listMethods itself and otherwise picks a method with
 * findMethod and converts each argument with convert, then write, which renders the result or any
 * RpcRemoteException as a fault. One config and type factory, built in the constructor, serve both
 * parsing and writing.
 */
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
 * The legacy XML-RPC API: answers each request on "legacy.api" by calling the matching
 * {@link RpcMethod} of {@link LegacyServiceHandler}. A worker, as the calls wait for devices.
 */
@WaitForCondition("persistent.data.loaded")
@WaitForDeployment("de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyNotificationHandler")
public class LegacyAPIWorker extends Verticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyAPIWorker.class);

	/**
	 * Each fault raised in this class carries this code; faults thrown by the service handler keep
	 * their own.
	 */
	private static final int FAULT_GENERAL = -1;
	private static final String MULTICALL = "system.multicall";
	private static final String LIST_METHODS = "system.listMethods";

	/** the methods of the service handler by XML-RPC name */
	private static final Map<String, List<Method>> RPC_METHODS = new HashMap<String, List<Method>>();

	static {
		// getMethods returns only public methods, inherited ones included, so a non-public
		// annotated method is never callable.
		for (Method method : LegacyServiceHandler.class.getMethods()) {
			RpcMethod rpcMethod = method.getAnnotation(RpcMethod.class);
			if (rpcMethod != null) {
				RPC_METHODS.computeIfAbsent(rpcMethod.value(), name -> new ArrayList<Method>()).add(method);
			}
		}
	}

	/**
	 * Extensions are off, which makes LegacyTypeFactory write null, Byte, Short, Long and Float as
	 * plain XML-RPC types.
	 */
	private final XmlRpcHttpRequestConfigImpl xmlRpcConfig = new XmlRpcHttpRequestConfigImpl();
	private final XmlWriterFactory writerFactory = new DefaultXMLWriterFactory();
	private final TypeFactory typeFactory;
	private LegacyServiceHandler serviceHandler;

	public LegacyAPIWorker() {
		xmlRpcConfig.setEncoding(XmlRpcStreamConfig.UTF8_ENCODING);
		xmlRpcConfig.setEnabledForExtensions(false);
		// The controller only hands the config to the type factory; it supplies no worker factory,
		// as no server work runs through it.
		typeFactory = new LegacyBackendClient.LegacyTypeFactory(new XmlRpcController() {
			@Override
			protected XmlRpcWorkerFactory getDefaultXmlRpcWorkerFactory() {
				return null;
			}

			@Override
			public XmlRpcConfig getConfig() {
				return xmlRpcConfig;
			}
		});
	}

	/** Config: "responseTimeout" (seconds, default 30), "localReplacementUrl" (default 127.0.0.1). */
	@Override
	public void start() {
		super.start();
		JsonObject config = getContainer().config();
		serviceHandler = new LegacyServiceHandler(getVertx(), config.getNumber("responseTimeout", 30).longValue(),
				config.getString("localReplacementUrl", "127.0.0.1"));
		// Called before the "legacy.api" handler is registered.
		serviceHandler.startReinitialization();
		getVertx().eventBus().registerHandler("legacy.api", new Handler<Message<String>>() {
			@Override
			public void handle(Message<String> message) {
				// Parse and call failures come back as fault responses, not as exceptions.
				message.reply(handleRequest(message.body()));
			}
		});
	}

	/** the XML-RPC response (result or fault) to the request */
	private String handleRequest(String xml) {
		String methodName;
		Object[] params;
		try {
			// A new parser per request, as the parser keeps the method name and params of the
			// document it read.
			XmlRpcRequestParser parser = new XmlRpcRequestParser(xmlRpcConfig, typeFactory);
			XMLReader reader = SAXParsers.newXMLReader();
			reader.setContentHandler(parser);
			reader.setErrorHandler(new DefaultHandler()); // throws on fatal errors instead of printing them
			reader.parse(new InputSource(new StringReader(xml)));
			methodName = parser.getMethodName();
			// A request without params becomes an empty array, so call sees length zero rather
			// than null.
			params = parser.getParams() == null ? new Object[0] : parser.getParams().toArray();
		} catch (Exception e) {
			// Any parse failure becomes a fault with code -1 and the parser's message.
			return write(null, fault("invalid request: " + e.getMessage()));
		}
		try {
			// Only the top level may run system.multicall; the calls inside it pass false.
			return write(call(methodName, params, true), null);
		} catch (RpcRemoteException e) {
			return write(null, e);
		}
	}

	/** invokes one call; faults are thrown */
	private Object call(String methodName, Object[] params, boolean multicallAllowed) {
		// With multicallAllowed false the name falls through to findMethod, which faults with
		// "unknown method" unless the handler annotates that name.
		if (MULTICALL.equals(methodName) && multicallAllowed)
			return multicall(params);
		if (LIST_METHODS.equals(methodName)) {
			// The sorted set merges the built-in names into the handler's, so the list is
			// alphabetical with each name once.
			TreeSet<String> names = new TreeSet<String>(RPC_METHODS.keySet());
			names.add(MULTICALL);
			names.add(LIST_METHODS);
			return names.toArray(new String[names.size()]);
		}
		// findMethod throws a fault when nothing fits, so method is never null below.
		Method method = findMethod(methodName, params.length);
		Class<?>[] types = method.getParameterTypes();
		// Sized by the method, not the request: slots past params.length stay null, which
		// findMethod allows only for non-primitive types.
		Object[] arguments = new Object[types.length];
		for (int i = 0; i < params.length; i++) {
			try {
				arguments[i] = convert(params[i], types[i]);
			} catch (IllegalArgumentException e) {
				// Positions are 1-based: a bad third param reads "invalid argument 3: ...".
				throw fault("invalid argument " + (i + 1) + ": " + e.getMessage());
			}
		}
		try {
			Object result = method.invoke(serviceHandler, arguments);
			// Void methods and null results answer with an empty string, as plain XML-RPC has no
			// nil.
			return method.getReturnType() == void.class || result == null ? "" : result;
		} catch (InvocationTargetException e) {
			// A handler's RpcRemoteException keeps its code; any other exception becomes code -1
			// with its message or, lacking one, its class name, e.g. "NullPointerException".
			Throwable cause = e.getCause() == null ? e : e.getCause();
			if (cause instanceof RpcRemoteException)
				throw (RpcRemoteException) cause;
			logger.debug("XML-RPC method " + methodName + " failed", cause);
			throw fault(cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage());
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw fault(String.valueOf(e));
		}
	}

	/** each call's result as one-element array, or its fault as struct {faultCode, faultString} */
	private Object[] multicall(Object[] params) {
		// system.multicall takes exactly one param, the array of call structs.
		if (params.length != 1 || !(params[0] instanceof Object[]))
			throw fault(MULTICALL + " expects one array of calls");
		Object[] calls = (Object[]) params[0];
		Object[] results = new Object[calls.length];
		// Calls run one by one and independently: a fault is stored as that call's result and the
		// next call still runs.
		for (int i = 0; i < calls.length; i++) {
			try {
				if (!(calls[i] instanceof Map))
					throw fault("call is no struct");
				Object name = ((Map<?, ?>) calls[i]).get("methodName");
				Object callParams = ((Map<?, ?>) calls[i]).get("params");
				if (!(name instanceof String))
					throw fault("methodName missing");
				if (callParams != null && !(callParams instanceof Object[]))
					throw fault("params is no array");
				if (MULTICALL.equals(name))
					throw fault("recursive " + MULTICALL + " forbidden");
				// A success is wrapped in a one-element array so it differs from a fault struct;
				// e.g. calls a and b where b faults give [[resultA], {faultCode, faultString}].
				results[i] = new Object[] { call((String) name, callParams == null ? new Object[0] : (Object[]) callParams, false) };
			} catch (RpcRemoteException e) {
				Map<String, Object> fault = new HashMap<String, Object>();
				fault.put("faultCode", e.getCode());
				// A null message becomes an empty string, as the fault struct cannot hold null.
				fault.put("faultString", e.getMessage() == null ? "" : e.getMessage());
				results[i] = fault;
			}
		}
		return results;
	}

	/** the method taking that many arguments, else the shortest whose further ones may be null */
	private static Method findMethod(String methodName, int argumentCount) {
		List<Method> candidates = RPC_METHODS.get(methodName);
		if (candidates == null)
			throw fault("unknown method");
		Method best = null;
		// An exact arity match returns at once; otherwise the longer method with the fewest
		// parameters wins if all its parameters past the given count can take null. E.g. with
		// (String) and (String, Integer, Integer), two arguments choose the second and its third
		// parameter gets null.
		for (Method method : candidates) {
			Class<?>[] types = method.getParameterTypes();
			if (types.length == argumentCount)
				return method;
			if (types.length > argumentCount && (best == null || types.length < best.getParameterTypes().length)) {
				boolean missingMayBeNull = true;
				for (int i = argumentCount; i < types.length; i++) {
					missingMayBeNull &= !types[i].isPrimitive();
				}
				if (missingMayBeNull)
					best = method;
			}
		}
		// Reached with too many arguments, or when each longer method needs a primitive for a
		// missing one.
		if (best == null)
			throw fault("invalid number of arguments for " + methodName + ": " + argumentCount);
		return best;
	}

	/** converts a decoded XML-RPC value to the declared parameter type */
	private static Object convert(Object value, Class<?> type) {
		// null is accepted only for object types; a primitive parameter reports "no value".
		if (value == null) {
			if (type.isPrimitive())
				throw new IllegalArgumentException("no value");
			return null;
		}
		if (type == String.class) {
			// Numbers and booleans are turned to text, e.g. 5 gives "5" and true gives "true".
			if (value instanceof String || value instanceof Number || value instanceof Boolean)
				return value.toString();
		} else if (type == Integer.class || type == int.class) {
			// intValue truncates, e.g. 2.9 gives 2.
			if (value instanceof Number)
				return ((Number) value).intValue();
			if (value instanceof Boolean)
				return ((Boolean) value) ? 1 : 0;
			// The string is trimmed and parsed, so " 42 " gives 42; other text falls through to
			// the final exception.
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
			// Judged after truncation, so 0.5 gives false and 1.5 true.
			if (value instanceof Number)
				return ((Number) value).intValue() != 0;
			String text = String.valueOf(value).trim();
			// Only strings are parsed: "TRUE" or "1" give true, "false" or "0" false; other text
			// or types fail below.
			if (value instanceof String && ("true".equalsIgnoreCase(text) || "1".equals(text)))
				return Boolean.TRUE;
			if (value instanceof String && ("false".equalsIgnoreCase(text) || "0".equals(text)))
				return Boolean.FALSE;
		} else if (type == RpcStruct.class) {
			if (value instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, ?> map = (Map<String, ?>) value;
				// An RpcStruct passes through as is; other maps are wrapped.
				return value instanceof RpcStruct ? value : new RpcStruct(map);
			}
		} else if (type.isArray()) {
			if (value instanceof Object[]) {
				Object[] elements = (Object[]) value;
				// Built with the declared component type and converted element by element,
				// recursing for nested arrays; one bad element fails the whole argument.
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

	/** the response with the result, or with the fault if one is given or the result cannot be written */
	private String write(Object result, RpcRemoteException fault) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A writer per response into a byte buffer, decoded as UTF-8 to match the config's
			// encoding.
			XmlRpcWriter writer = new XmlRpcWriter(xmlRpcConfig, writerFactory.getXmlWriter(xmlRpcConfig, out), typeFactory);
			if (fault == null) {
				writer.write(xmlRpcConfig, result);
			} else {
				writer.write(xmlRpcConfig, fault.getCode(), fault.getMessage());
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			if (fault != null)
				throw new IllegalStateException(e); // cannot happen with a string and an int
			logger.debug("XML-RPC result could not be written", e);
			// The retry passes a fault, so a second failure takes the branch above and the
			// recursion stops there.
			return write(null, fault("result could not be written: " + e.getMessage()));
		}
	}

	private static RpcRemoteException fault(String message) {
		return new RpcRemoteException(FAULT_GENERAL, message);
	}
}

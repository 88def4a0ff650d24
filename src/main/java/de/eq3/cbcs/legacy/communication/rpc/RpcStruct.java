package de.eq3.cbcs.legacy.communication.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * An XML-RPC struct: a map of member names to values, written by the XML-RPC library as
 * &lt;struct&gt;. The typed objects of the legacy interface extend it.
 */
public class RpcStruct extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public RpcStruct() {
	}

	public RpcStruct(Map<String, ?> values) {
		super(values);
	}

	/** Stores the value under the key, or removes the key for null (XML-RPC has no null). */
	protected void set(String key, Object value) {
		if (value == null) {
			remove(key);
		} else {
			put(key, value);
		}
	}

	/** the value of the key as string, null when absent */
	protected String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}
}

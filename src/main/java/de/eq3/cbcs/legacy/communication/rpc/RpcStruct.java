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
		super();
	}

	public RpcStruct(Map<String, ?> values) {
		super(values);
	}

	/**
	 * Stores the value under the key, or removes the key when the value is null, because
	 * XML-RPC has no null value.
	 */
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

	/** the value of the key as int, 0 when absent or not a number */
	protected int getInt(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/** the value of the key as boolean, false when absent */
	protected boolean getBoolean(String key) {
		return Boolean.TRUE.equals(get(key));
	}
}

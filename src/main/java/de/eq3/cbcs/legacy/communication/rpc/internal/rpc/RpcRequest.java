package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

/**
 * One XML-RPC call (method name and parameters), e.g. one entry of a system.multicall.
 */
public class RpcRequest {

	private final String id;
	private final String method;
	private final Object[] params;

	/**
	 * @param id an optional id of the request, may be null
	 * @param method the XML-RPC method name
	 * @param params the parameters, passed as they are
	 */
	public RpcRequest(String id, String method, Object... params) {
		this.id = id;
		this.method = method;
		this.params = params == null ? new Object[0] : params;
	}

	public String getId() {
		return id;
	}

	public String getMethod() {
		return method;
	}

	public Object[] getParams() {
		return params;
	}
}

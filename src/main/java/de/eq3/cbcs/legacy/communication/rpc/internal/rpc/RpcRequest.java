package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

/**
 * One XML-RPC call (method name and parameters), e.g. one entry of a system.multicall.
 */
public class RpcRequest {

	private final String method;
	private final Object[] params;

	/** The id is not used; the parameters are passed as they are. */
	public RpcRequest(String id, String method, Object... params) {
		this.method = method;
		this.params = params == null ? new Object[0] : params;
	}

	public String getMethod() {
		return method;
	}

	public Object[] getParams() {
		return params;
	}
}

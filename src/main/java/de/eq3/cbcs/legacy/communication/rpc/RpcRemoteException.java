package de.eq3.cbcs.legacy.communication.rpc;

/**
 * An XML-RPC fault (-1 general, -2 unknown device, -3 unknown paramset, -5 unknown parameter, -7
 * invalid value), answered to the caller of a legacy method that throws it.
 */
public class RpcRemoteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public RpcRemoteException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

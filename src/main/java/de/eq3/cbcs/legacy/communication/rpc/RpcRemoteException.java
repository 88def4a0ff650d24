package de.eq3.cbcs.legacy.communication.rpc;

/**
 * An XML-RPC fault: thrown by a method of the legacy interface, it is answered to the caller as
 * a fault with this code and message (-1 general error, -2 unknown device, -3 unknown paramset,
 * -5 unknown parameter, -7 invalid value).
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

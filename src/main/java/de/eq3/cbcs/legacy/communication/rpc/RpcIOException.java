package de.eq3.cbcs.legacy.communication.rpc;

/**
 * Thrown when the remote XML-RPC server cannot be reached (connection or transfer failed).
 */
public class RpcIOException extends Exception {

	private static final long serialVersionUID = 1L;

	public RpcIOException(String message, Throwable cause) {
		super(message, cause);
	}
}

package de.eq3.cbcs.legacy.communication.rpc;

/**
 * Thrown when the remote XML-RPC server was reached but the call failed (a fault, an invalid
 * answer, or the request could not be written).
 */
public class RpcSerializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public RpcSerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}

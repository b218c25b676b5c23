package com.prosysopc.ua;

/**
 * Stand-in for the OPC UA client SDK's SessionActivationException: a session that the user
 * identity could not activate. The stand-ins accept any identity, so none is thrown.
 */
public class SessionActivationException extends Exception {

	private static final long serialVersionUID = 1L;
}

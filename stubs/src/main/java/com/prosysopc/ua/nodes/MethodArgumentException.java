package com.prosysopc.ua.nodes;

/**
 * Stand-in for the OPC UA client SDK's MethodArgumentException: a method's arguments could not be
 * read. The stand-in address space holds them, so none is thrown.
 */
public class MethodArgumentException extends Exception {

	private static final long serialVersionUID = 1L;
}

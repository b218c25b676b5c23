package com.prosysopc.ua;

/**
 * Stand-in for the OPC UA client SDK's UserIdentity: made with no arguments, the anonymous user.
 */
public class UserIdentity {
}

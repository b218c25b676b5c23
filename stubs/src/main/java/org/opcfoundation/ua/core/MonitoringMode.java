package org.opcfoundation.ua.core;

/**
 * Stand-in for the OPC UA stack's MonitoringMode: how a monitored item reports.
 */
public enum MonitoringMode {
	Reporting
}

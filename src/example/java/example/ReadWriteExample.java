/*
 * Runs a local OPC UA server with three variables, then reads and writes them through two data
 * points: one bound to a single node, and one bound to two nodes, whose get returns an Object
 * array in node order. Both data points are closed by the try block before the client pool is shut
 * down, and the server is stopped last.
 */
package example;

import alma.ACSErr.CompletionHolder;

import cta.acs.opcua.da.UaClientPool;
import cta.acs.opcua.da.UaDataSupport;

import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.opcfoundation.ua.core.Identifiers;

import standin.UaServerStandIn;

/**
 * Starts the stand-in OPC UA server with a few nodes, then reads and writes them through
 * UaDataSupport.
 */
public class ReadWriteExample {

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		// Setting the root level to ERROR keeps library debug and info output off the console, so
		// only the printed values remain.
		Logger.getRootLogger().setLevel(Level.ERROR);

		String uri = "opc.tcp://localhost:4840/example";
		UaServerStandIn server = new UaServerStandIn(uri);
		server.addVariable("ns=2;s=Temperature", Identifiers.Double, 21.5);
		server.addVariable("ns=2;s=Mode", Identifiers.String, "IDLE");
		server.addVariable("ns=2;s=Counts", Identifiers.Int32, new Integer[] { 1, 2, 3 });
		server.start();

		CompletionHolder completion = new CompletionHolder();
		try (UaDataSupport temperature = new UaDataSupport(uri, "ns=2;s=Temperature");
				UaDataSupport modeAndCounts = new UaDataSupport(uri, "ns=2;s=Mode", "ns=2;s=Counts")) {
			System.out.println("Temperature: " + temperature.get(completion));
			// An int is written to a Double node, and the data point converts it, so the next get
			// prints 23.0.
			temperature.set(23, completion);
			System.out.println("Temperature after writing 23: " + temperature.get(completion));

			System.out.println("Mode and counts: " + Arrays.deepToString((Object[]) modeAndCounts.get(completion)));
			// The array gives one value per node, in the order the constructor named them: Mode
			// gets TRACKING, and Counts gets the two-element array.
			modeAndCounts.set(new Object[] { "TRACKING", new Integer[] { 4, 5 } }, completion);
			System.out.println("Mode and counts after writing: " + Arrays.deepToString((Object[]) modeAndCounts.get(completion)));
		}
		// The pool is shut down only after the try block has closed both data points that used it.
		UaClientPool.shutdown();
		server.stop();
	}
}

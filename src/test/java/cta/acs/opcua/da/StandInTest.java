package cta.acs.opcua.da;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;

import standin.UaServerStandIn;

/**
 * Starts a stand-in server of its own for each test, at a URI named after the test.
 */
public abstract class StandInTest {

	@Rule
	public final TestName testName = new TestName();

	protected String uri;

	protected UaServerStandIn server;

	@Before
	public void startServer() {
		uri = "opc.tcp://localhost:4840/" + getClass().getSimpleName() + "/" + testName.getMethodName();
		server = new UaServerStandIn(uri);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}

package cta.acs.opcua.da;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;

import standin.UaServerStandIn;

/**
 * Starts a stand-in server of its own for each test, at a URI named after the test, and collects
 * what the test asks to be logged.
 */
public abstract class StandInTest {

	@Rule
	public final TestName testName = new TestName();

	protected String uri;

	protected UaServerStandIn server;

	private final AppenderSkeleton logAppender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			log.add(event.getRenderedMessage());
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}

		@Override
		public void close() {
		}
	};

	/**
	 * The messages logged, from debug up, by the loggers that logTo names.
	 */
	protected final BlockingQueue<String> log = new LinkedBlockingQueue<String>();

	private final List<Logger> loggers = new ArrayList<Logger>();

	protected void logTo(Class<?> loggerClass) {
		Logger logger = Logger.getLogger(loggerClass);
		logger.setLevel(Level.DEBUG);
		logger.addAppender(logAppender);
		loggers.add(logger);
	}

	@Before
	public void startServer() {
		uri = "opc.tcp://localhost:4840/" + getClass().getSimpleName() + "/" + testName.getMethodName();
		server = new UaServerStandIn(uri);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
		for (Logger logger : loggers)
			logger.removeAppender(logAppender);
	}
}

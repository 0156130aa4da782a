package com.meldaria.freight.driver;

import com.meldaria.freight.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Each test runs the app under Robolectric against a fresh stub server on port 80. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {

	protected StubServer server;

	@Before
	public void startServer() throws IOException {
		server = StubServer.start(80);
	}

	@After
	public void stopServer() {
		server.stop();
	}
}

package com.meldaria.freight.driver;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.stub.Host;
import com.meldaria.freight.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	/** Runs the app's background services until the location is known, as at the app's start. */
	protected void locate() throws ClassNotFoundException {
		Host.runStartedServices();
		assertTrue(Host.waitFor(() -> !"".equals(NetWorkUtils.getCityCode(RuntimeEnvironment.getApplication()))));
	}

	/** Logs in as the seeded driver (13800000001 / 123456) the way a user does, on LoginActivity. */
	protected void login() throws ClassNotFoundException {
		locate();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("isFinish", true);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.login_number)).setText("13800000001");
		((EditText) activity.findViewById(R.id.login_pwd)).setText("123456");
		activity.findViewById(R.id.login_btn).performClick();
		assertTrue(Host.waitFor(() -> NetWorkUtils.isLogin(activity)));
	}
}

package com.meldaria.freight.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.stub.Host;
import com.meldaria.freight.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;

/** Each test runs the app under Robolectric against a fresh stub server on port 80. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {

	protected StubServer server;

	private NetworkInfo online;

	@Before
	public void startServer() throws IOException {
		server = StubServer.start(80);
	}

	/**
	 * The app's own threads (some wait 500 ms before closing a dialog) and requests still on their way end
	 * within the test: what they post after it would run while Robolectric sets up the next one.
	 */
	@After
	public void stopServer() {
		Host.settle(600);
		server.stop();
	}

	/**
	 * Builds the screen as Android starts it, but holds frames while ActivityController.visible() idles the
	 * main looper: there Robolectric moves the clock a frame whenever a frame is asked for, so a pull-to-refresh
	 * screen's autoRefresh (posted 10 ms ahead) starts sliding its header in, and ultra-ptr's ScrollChecker
	 * reposts itself at once after a step that moves nothing, so idle() never ends. The window is shown once
	 * nothing is due (no header sliding elsewhere); the frames of Host.waitFor then draw it.
	 */
	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertTrue(Host.waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle()));
		ActivityController<T> c = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
		ShadowChoreographer.setPaused(true);
		try {
			c.visible();
		} finally {
			ShadowChoreographer.setPaused(false);
		}
		assertTrue(Host.waitFor(() -> c.get().getWindow().getDecorView().isAttachedToWindow()));
		return c.get();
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
		LoginActivity activity = open(LoginActivity.class, intent);
		((EditText) activity.findViewById(R.id.login_number)).setText("13800000001");
		((EditText) activity.findViewById(R.id.login_pwd)).setText("123456");
		activity.findViewById(R.id.login_btn).performClick();
		assertTrue(Host.waitFor(() -> NetWorkUtils.isLogin(activity)));
	}

	/** Takes the device's network away, or gives it back. */
	protected void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		online = online != null ? online : cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(up ? online : null);
	}

	/** Drags the list down from its top, as a user pulls to refresh. */
	protected static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 20; y <= 600; y += 145) {
			list.onTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 600, 0));
	}
}

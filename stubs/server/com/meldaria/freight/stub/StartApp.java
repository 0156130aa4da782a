package com.meldaria.freight.stub;

import android.view.View;

import com.meldaria.freight.driver.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its host: the stub server comes up, the app's application
 * starts its services, MainActivity is launched, and what the screen shows is printed and saved
 * to target/start.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(80);
		try {
			Host.runStartedServices();
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Host.settle(3000);
			Host.runStartedServices();
			Host.settle(2000);
			View screen = activity.getWindow().getDecorView();
			System.out.println("---- screen ----\n" + Host.screenText(screen) + "----------------");
			Host.screenshot(screen, "target/start.png");
			System.out.println("screenshot: target/start.png");
		} finally {
			server.stop();
		}
	}
}

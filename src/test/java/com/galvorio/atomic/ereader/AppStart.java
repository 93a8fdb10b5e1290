/*
 * Drives a cold start from end to end. TestEnv.device prepares storage, network and ReaderServer,
 * then Slash is built and shown. The main looper's clock is moved past the splash delay, and the
 * intent Slash started is used to build MainActivity. The test then waits for the home screen's
 * ads, pager and cover requests, screenshots both screens, and prints every request the server
 * logged.
 */
package com.galvorio.atomic.ereader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ViewFlipper;

import com.galvorio.atomic.ereader.view.MainActivity;
import com.galvorio.atomic.ereader.view.Slash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README: mvn test -Dtest=AppStart): the stand-in, then the launcher activity
 * under Robolectric with the device's part done (card mounted, network up). It lets the splash's
 * 2.5 s pass, opens the screen the splash hands on to, waits for its loading and saves a
 * screenshot of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws IOException {
		TestEnv.device();
		System.out.println("start: reader-server stand-in up, SD card mounted, network up");
		// setup runs create, start and resume and makes the window visible, so the decor view has
		// a size when the screenshot is taken.
		Slash slash = Robolectric.buildActivity(Slash.class).setup().get();
		System.out.println("start: launcher activity Slash opened");
		screenshot(slash, "slash");
		// Robolectric's paused main looper runs delayed messages only when its clock moves, so
		// moving it 2500 ms fires the splash's delayed start of the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// Takes the intent Slash started; if there were none, getComponent below would end the
		// test with an exception.
		Intent next = shadowOf(slash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		System.out.println("start: after 2.5 s Slash opened " + next.getComponent().getShortClassName());
		// Built from next so that MainActivity gets the same intent and extras that Slash sent.
		final MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Loading counts as done when the ad flipper has at least one child and the pager has an
		// adapter with pages; the adapter is checked for null before getCount is called.
		TestEnv.waitFor("the home screen's ads and lists", () -> {
			ViewPager pager = (ViewPager) home.findViewById(R.id.vfMain);
			return ((ViewFlipper) home.findViewById(R.id.ad_view_flipper)).getChildCount() > 0
					&& pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
		});
		// Gives work posted after the lists a further second of looper time before the covers are
		// awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Covers are requested as .jpg files, so any such request means cover loading has begun.
		TestEnv.waitFor("the covers", () -> TestEnv.requested(".jpg"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		screenshot(home, "home");
		System.out.println("start: home screen loaded; requests the stand-in got:");
		// Prints every request since the server started in this JVM, including those of earlier
		// tests.
		for (String request : TestEnv.server().requests()) {
			System.out.println("  " + request);
		}
	}

	/**
	 * Draws the decor view at its laid-out size into an ARGB_8888 bitmap and writes it as a PNG.
	 * The NATIVE graphics mode is what makes the drawing produce real pixels, and PNG ignores the
	 * quality value of 100.
	 */
	private static void screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: screenshot " + file);
	}
}

/*
 * Runs the start screen, Slash, under Robolectric. Online it registers the device, saves an
 * accessId in the default preferences and opens MainActivity after 2500 ms; offline it shows a
 * dialog at the same delay, whose buttons open Local or end the app. Later log and quit requests
 * carry the saved accessId. idleFor advances the main looper's clock, which lets tests land just
 * before and just after the delay without sleeping.
 */
package com.galvorio.atomic.ereader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.TestEnv;
import com.galvorio.atomic.ereader.config.App;
import com.galvorio.atomic.ereader.util.IOUtils;
import com.galvorio.atomic.ereader.view.down.Task;
import com.galvorio.atomic.ereader.view.down.TaskDriver;
import com.galvorio.atomic.ereader.view.download.DownloadManager;
import com.galvorio.atomic.ereader.view.download.DownloadView;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (Slash online and offline) and the log and quit requests that carry its accessid.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestEnv.device();
		// A fixed ANDROID_ID, so the register request's code and the accessId's prefix can be
		// asserted.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Asserts that from started screen and builds that activity with the same intent, so the next
	 * step of the flow runs as the app would run it.
	 */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String accessId() {
		// The key is null until registration has saved an id.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("accessId", null);
	}

	@Test
	public void onlineRegistersFillsTheTaskViewAndOpensHomeAfterTwoAndAHalfSeconds() {
		Task task = new Task();
		task.setId("start-unfinished");
		task.setUrl("http://wireless.reader.example/start-unfinished.zip");
		task.setName("start-unfinished");
		// An unfinished task is in the store before Slash starts.
		TaskDriver.getInstance(RuntimeEnvironment.getApplication()).deleteAndAdd(task);
		// no download folder: restoring saved downloads finds nothing and goes on
		IOUtils.deleteFile(new File(DownloadManager.DOWNLOAD_ROOT_CATALOG));

		Slash slash = Robolectric.buildActivity(Slash.class).setup().get();
		// The task is deleted from the store only after Slash has set up, so isLoading shows that
		// the task view was filled during start.
		TaskDriver.getInstance(RuntimeEnvironment.getApplication()).deleteById(task.getId());
		assertTrue(App.taskQueryView.isLoading("start-unfinished"));

		// Registration completes asynchronously, so the test polls for the saved id.
		TestEnv.waitFor("accessId saved", () -> accessId() != null);
		String id = accessId();
		// The accessId is the ANDROID_ID followed by fourteen digits.
		assertTrue(id, id.matches("9774d56d682e549c\\d{14}"));
		assertTrue(TestEnv.requested("/EReaderWireless/regisiter?model=android1&code=9774d56d682e549c"
				+ "&channel=0&ip="));
		assertTrue(TestEnv.requested("&accessid=" + id + "&version=1.0"));

		// 100 ms before the delay nothing has started; at 2500 ms MainActivity is started and
		// Slash finishes.
		idleFor(2400);
		assertNull(shadowOf(slash).getNextStartedActivity());
		idleFor(100);
		assertEquals(MainActivity.class.getName(),
				shadowOf(slash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(slash.isFinishing());
	}

	@Test
	public void offlineAsksAndOkOpensLocal() {
		TestEnv.offline();
		Slash slash = Robolectric.buildActivity(Slash.class).setup().get();
		idleFor(2400);
		// The offline dialog appears only once 2500 ms have passed, not at 2400.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		idleFor(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, which starts Local.
		idleFor(0);
		next(slash, Local.class);
		assertTrue(slash.isFinishing());
	}

	@Test
	public void backWithinTheSplashOpensNothingLater() {
		ActivityController<Slash> online = Robolectric.buildActivity(Slash.class).setup();
		// Back during the delay, then destroying each screen, one online and one offline, stops
		// the pending work: after 2500 ms neither a screen nor a dialog appears.
		online.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		online.pause().stop().destroy();
		TestEnv.offline();
		Robolectric.buildActivity(Slash.class).setup().pause().stop().destroy();
		idleFor(2500);
		assertNull(shadowOf(online.get()).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineCancelEndsTheApp() {
		TestEnv.offline();
		Slash slash = Robolectric.buildActivity(Slash.class).setup().get();
		idleFor(2500);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets every permission pass but turns System.exit into a SecurityException carrying the
		// status, so the test can see the app end with status 0 without the JVM stopping.
		SecurityManager noExit = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(noExit);
		try {
			idleFor(0);
			fail("the app did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally so later tests run without this manager.
			System.setSecurityManager(null);
		}
		assertTrue(slash.isFinishing());
	}

	@Test
	public void logAndQuitRequestsCarryTheSavedAccessId() {
		Slash slash = Robolectric.buildActivity(Slash.class).setup().get();
		TestEnv.waitFor("accessId saved", () -> accessId() != null);
		String id = accessId();
		idleFor(2500);
		MainActivity home = next(slash, MainActivity.class);
		// MainActivity logs p1=1 on opening; focusing the download tab logs p1=c, both with the
		// saved id.
		TestEnv.waitFor("home log", () -> TestEnv.requested("/ReaderWireless/log?accessid=" + id + "&p1=1"));

		home.findViewById(R.id.btn_download_manager).requestFocus();
		TestEnv.waitFor("tab log", () -> TestEnv.requested("/ReaderWireless/log?accessid=" + id + "&p1=c"));
		DownloadView downloads = next(home, DownloadView.class);
		downloads.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the download view asks first; confirming sends the quit request with the id and
		// finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("quit", () -> TestEnv.requested("/ReaderWireless/quit?accessid=" + id));
		assertTrue(downloads.isFinishing());
	}
}

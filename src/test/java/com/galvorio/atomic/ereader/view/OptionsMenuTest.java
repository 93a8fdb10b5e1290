/*
 * Covers the options menu that every screen shares (version check, about and quit) and the crash
 * record that MyApplication sets up. pick() builds a screen, opens its menu and dispatches the
 * chosen item the way a tap would. checkVersion() waits for the hint dialog to close before the
 * test reads the result. Version tests change the installed versionName or the served version
 * text, then check whether a dialog or a toast follows. The crash test swaps the JVM-wide default
 * uncaught-exception handler and restores it in finally.
 */
package com.galvorio.atomic.ereader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.TestEnv;
import com.galvorio.atomic.ereader.util.CrashHandler;
import com.galvorio.atomic.ereader.util.JSONUtils;
import com.galvorio.atomic.ereader.util.MyApplication;
import com.galvorio.atomic.ereader.view.down.ControlScheduler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The options menu of every screen (version check, about, quit) and the crash record.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	/**
	 * Request lines must equal this path exactly to count in versionRequests.
	 */
	private static final String VERSION = "/EReaderWireless/version.json";

	@Before
	public void setUp() {
		TestEnv.device();
	}

	/** Opens the screen's options menu and picks the entry, as a user does. */
	private static <T extends Activity> T pick(Class<T> screen, int entry) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		activity.openOptionsMenu();
		// The idle lets the menu be built before an item is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
				shadowOf(activity).getOptionsMenu().findItem(entry));
		return activity;
	}

	/** Picks the version check; returns once its hint dialog is gone. */
	private static Local checkVersion() {
		Local local = pick(Local.class, R.id.global_menu_check);
		// A hint dialog shows while the check runs, and its closing marks the end of the check.
		Dialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(hint.isShowing());
		TestEnv.waitFor("version check", () -> !hint.isShowing());
		assertTrue(TestEnv.requested(VERSION));
		return local;
	}

	private static int versionRequests() {
		int count = 0;
		for (String line : TestEnv.server().requests()) {
			count += line.equals(VERSION) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void newerVersionGivesDialogWhoseOkOpensTheDownload() {
		Local local = checkVersion();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// The installed version is 1.0 and the served version is 1.1, so the newer-version dialog
		// shows.
		assertTrue(message, message.contains("当前版本号：1.0") && message.contains("最新版本号：1.1"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(local).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://api.ereader.example:8080/EReaderWireless/ereader.apk", browser.getDataString());
	}

	@Test
	public void sameVersionGivesToast() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// With the installed version equal to the served one, only a toast follows.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		checkVersion();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTwoDigitMinorVersionIsNewerThanAOneDigitOne() throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		// The dialog shows because 1.10 is taken as newer than 1.9. Neither a decimal comparison
		// nor a string comparison would give that.
		TestEnv.serving("api.ereader.example" + VERSION, "\"1.1\"", "\"1.10\"", () -> checkVersion());
		assertNull(ShadowToast.getTextOfLatestToast());
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains("当前版本号：1.9") && message.contains("最新版本号：1.10"));
	}

	@Test
	public void missingVersionFileGivesNetworkError() throws Exception {
		// The served file is moved aside so the request fails. finally puts it back even if the
		// check throws, so later tests still find it.
		File file = new File("stubs/data/api.ereader.example" + VERSION);
		File aside = new File(file.getPath() + ".aside");
		Files.move(file.toPath(), aside.toPath());
		try {
			checkVersion();
		} finally {
			Files.move(aside.toPath(), file.toPath());
		}
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error),
				ShadowToast.getTextOfLatestToast());
	}

	@Test(expected = JSONException.class)
	public void aVersionBodyWithoutRootIsAJsonError() throws Exception {
		// A body with no enclosing braces fails to parse.
		JSONUtils.parseToVersionData("\"version\":\"1.1\"");
	}

	@Test
	public void offlineVersionCheckGivesNetworkErrorWithoutRequest() {
		// Offline, no hint dialog appears and no request is made.
		TestEnv.offline();
		int before = versionRequests();
		pick(Local.class, R.id.global_menu_check);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error),
				ShadowToast.getTextOfLatestToast());
		assertEquals(before, versionRequests());
	}

	@Test
	public void aboutOpensAboutActivityWithTheAboutText() {
		Local local = pick(Local.class, R.id.global_menu_about);
		Intent intent = shadowOf(local).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals(about.getString(R.string.msg_about),
				((TextView) about.findViewById(R.id.tv_about)).getText().toString());
	}

	@Test
	public void quitAsksThenClosesTheSchedulerAndEveryActivity() {
		Local local = Robolectric.buildActivity(Local.class).setup().get();
		ControlScheduler.getInstance().setLoadedTasks(true);
		// Quitting from AboutActivity also finishes the Local built earlier.
		AboutActivity about = pick(AboutActivity.class, R.id.global_menu_quit);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(about.getString(R.string.msg_close), shadowOf(ask).getMessage().toString());
		assertFalse(about.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ControlScheduler.getInstance().isLoadedTasks());
		assertTrue(about.isFinishing());
		assertTrue(local.isFinishing());
	}

	@Test
	public void crashHandlerRecordsTheTraceOnlyInNonDebuggableBuilds() throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// The current handler is saved because the default handler is shared by every thread in
		// the JVM.
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> reached = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler replaced = (thread, ex) -> reached.add(ex);
		try {
			Thread.setDefaultUncaughtExceptionHandler(replaced);
			// In a debuggable build, onCreate leaves the default handler as it was.
			app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
			app.onCreate();
			assertSame(replaced, Thread.getDefaultUncaughtExceptionHandler());

			// In a non-debuggable build, onCreate installs its own handler in place of the
			// replaced one.
			app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
			app.onCreate();
			assertNotSame(replaced, Thread.getDefaultUncaughtExceptionHandler());
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("crash on purpose");
			});
			crashing.start();
			// join waits until the thread has died, so its uncaught exception has been handled
			// before the file is read.
			crashing.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(installed);
		}
		String log = new String(Files.readAllBytes(new File(app.getFilesDir(), CrashHandler.FILE_NAME).toPath()),
				StandardCharsets.UTF_8);
		assertTrue(log, log.contains("IllegalStateException: crash on purpose"));
		// The handler installed by onCreate passed the exception on once to the handler that was
		// default before it.
		assertEquals(1, reached.size());
	}
}

/*
 * Shared test helpers. server() starts ReaderServer once per JVM, serving stubs/data, and device()
 * resets storage and CacheManager before each test. offline() removes the active network. waitFor,
 * tap, requested and serving let tests drive the app and watch or change what the server sends.
 * requests() grows across tests, so counts have to be taken from a starting size.
 */
package com.galvorio.atomic.ereader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galvorio.atomic.ereader.util.CacheManager;
import com.galvorio.atomic.ereader.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import readerserver.ReaderServer;

/**
 * What the tests share: the reader-server stand-in, started once per JVM on the address that
 * the hosts file (-Djdk.net.hosts.file) gives the server's names, and the device's part.
 */
public final class TestEnv {

	/**
	 * Created lazily and kept for the life of the JVM; nothing here stops it.
	 */
	private static ReaderServer server;

	private TestEnv() {
	}

	/**
	 * synchronized so that two threads can't both start a server. An IOException from the name
	 * lookup or the start becomes an unchecked error that fails the caller.
	 */
	public static synchronized ReaderServer server() {
		if (server == null) {
			try {
				server = ReaderServer.start(new File("stubs/data"),
						InetAddress.getByName("api.ereader.example"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/**
	 * As on a device: the card mounted, the network up, the stand-in answering, and the app's
	 * cache folder (shared by every test of the JVM) empty but for the local shelves. CacheManager
	 * is made anew on this test's application, whose network an earlier test's offline() can't
	 * have turned off.
	 */
	public static void device() {
		server();
		try {
			// Sets the static field mInstance to null; for a static field, Field.set ignores its
			// first argument.
			Field instance = CacheManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Deletes the whole cache folder and recreates only the two local shelf folders, so files
		// from earlier tests can't leak in.
		IOUtils.deleteFile(new File(CacheManager.CACHE_DIRECTORY));
		new File(CacheManager.CACHE_DIRECTORY + "local/paper/").mkdirs();
		new File(CacheManager.CACHE_DIRECTORY + "local/magazine/").mkdirs();
	}

	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes NetworkUtils.isNetworkAvailable return false. The change
		// applies to the current application's ConnectivityManager and lasts for the rest of the
		// test, even across device().
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Runs the main looper, while background work goes on, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// A wall-clock deadline of 15 s; fail throws an AssertionError, which also ends the loop.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first runs what background threads have posted to the main thread, so the
			// condition sees their results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// The short sleep gives background threads time to progress between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A finger's tap at the centre of the activity's view id, dispatched through its window. */
	public static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// For example, a 100×40 view at window position (10, 20) is tapped at (60, 40).
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		View window = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Both events share the same down time and the up comes 50 ms later, which makes a short
		// press that a View treats as a click.
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A View posts its click to the main looper, so idling here runs the click handler before
		// tap returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the stand-in has received a request whose "path?query" contains part. */
	public static boolean requested(String part) {
		// Scans every request since the server started, not only the current test's.
		for (String line : server().requests()) {
			if (line.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** Runs job while the stand-in serves its file path (under stubs/data) with from put as to. */
	public static void serving(String path, String from, String to, Runnable job) throws IOException {
		Path file = Paths.get("stubs/data", path);
		// The original bytes are kept so that the file can be restored exactly.
		byte[] given = Files.readAllBytes(file);
		// replace changes every occurrence of from, not just the first.
		Files.write(file, new String(given, StandardCharsets.UTF_8).replace(from, to)
				.getBytes(StandardCharsets.UTF_8));
		try {
			job.run();
		} finally {
			// Restored in finally, so a failing job still leaves the stub data unchanged for later
			// tests.
			Files.write(file, given);
		}
	}
}

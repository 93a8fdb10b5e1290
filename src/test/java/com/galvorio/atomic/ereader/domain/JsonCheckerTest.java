/*
 * Calls JsonChecker.hasUpdate against the server's update file with different stored times. It
 * checks both the update decision and the server time that the result reports.
 */
package com.galvorio.atomic.ereader.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvorio.atomic.ereader.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The update decision that every list rests on: fetch again only when the server's updateTime
 * (20240302080000 in the stand-in) is newer than the stored one.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonCheckerTest {

	private static final String UPDATE = "http://wireless.reader.example/json/newspaper_all_update.json";

	/**
	 * One singleton serves every test; device() resets storage and the cache before each of them.
	 */
	private final JsonChecker checker = JsonChecker.getInstance();

	@Before
	public void setUp() {
		TestEnv.device();
	}

	@Test
	public void updateWhenNothingIsStoredOrTheStoredTimeIsOlder() {
		// An empty stored time counts as no stored time, so an update is reported.
		JsonChecker.CheckerResult none = checker.hasUpdate(UPDATE, "");
		assertTrue(none.hasUpdate);
		assertEquals("20240302080000", none.server);
		JsonChecker.CheckerResult older = checker.hasUpdate(UPDATE, "20240302075959");
		assertTrue(older.hasUpdate);
		assertEquals("20240302080000", older.server);
	}

	@Test
	public void noUpdateForTheSameTimeOrAnUnreadableFile() {
		assertFalse(checker.hasUpdate(UPDATE, "20240302080000").hasUpdate);
		// An unreadable update file reports no update rather than throwing, so a failed check
		// never leads to a new fetch.
		assertFalse(checker.hasUpdate("http://wireless.reader.example/json/none_update.json", "").hasUpdate);
	}
}

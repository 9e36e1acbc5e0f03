package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The check for language-data updates that showing the input view runs, at most every 6 hours;
 * the trial and device gates before it are off in this build.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupUpdateCheckTest {

	private final ImeHarness ime = new ImeHarness();
	private SharedPreferences mPrefs;
	private Application mApp;

	@Before
	public void start() {
		ime.start();
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(ime.mIms);
	}

	@After
	public void stop() {
		ime.stop();
	}

	private static String hoursAgo(int hours) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US)
				.format(new Date(System.currentTimeMillis() - hours * 3600000L));
	}

	/** Hides and shows the input view again, as a new editor's focus does. */
	private Intent reshow() {
		while (shadowOf(mApp).getNextStartedActivity() != null) {
			// earlier starts
		}
		ime.mInputMethod.hideSoftInputWithToken(0, null, new Binder(), null);
		ime.windowVisible(false);
		ime.mInputMethod.showSoftInputWithToken(0, null, new Binder(), null);
		ime.windowVisible(true);
		return shadowOf(mApp).getNextStartedActivity();
	}

	@Test
	public void updateCheckRunsOnItsSixHourThrottle() {
		// an update for en_US known from a server check of today, and a startup query an hour ago
		mPrefs.edit().putInt("last_update_query_version_code", 18).putString("UpdateCheckedDate", hoursAgo(0))
				.putString("UpdateDic:en_US", "http://127.0.0.1:9/en_US.zip")
				.putString("last_update_query_date", hoursAgo(1)).commit();
		assertNull(reshow());

		// seven hours on, the update screen opens, as the startup's (no message of its own)
		mPrefs.edit().putString("last_update_query_date", hoursAgo(7)).commit();
		Intent update = reshow();
		assertEquals(CheckUpdateActivity.class.getName(), update.getComponent().getClassName());
		assertFalse(update.getBooleanExtra("com.zenvitec.mazecenshowmsg", true));

		// dates kept by an older version are dropped and the query goes to the server at once
		mPrefs.edit().putInt("last_update_query_version_code", 17)
				.putString("last_update_query_date", hoursAgo(1)).commit();
		assertNull(reshow());
		assertEquals(18, mPrefs.getInt("last_update_query_version_code", 0));
		assertFalse(mPrefs.contains("last_update_query_date"));

		// no trial or device gate in this build: neither toast nor alert
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

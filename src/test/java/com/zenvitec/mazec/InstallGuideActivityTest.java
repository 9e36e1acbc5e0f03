/*
 * Checks the install guide screen as a user meets it. Each test starts the guide through the
 * launch intent the package manager reports, finds views by resource-name strings turned into ids,
 * then clicks or touches them and checks the intent the activity starts or the views' focus and
 * visibility. launch and view are package-private so that the import tests can open the same
 * screen and reach its buttons.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallGuideActivityTest {
	/** Starts the guide as the launcher does: the manifest's MAIN/LAUNCHER activity. */
	static InstallGuideActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Taking the intent from the package manager instead of building one checks that the
		// manifest's launcher entry names InstallGuideActivity; if it named another class, the
		// next assertion fails before any activity is built.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(InstallGuideActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(InstallGuideActivity.class, intent).setup().get();
	}

	static View view(InstallGuideActivity activity, String id) {
		return activity.findViewById(RHelper.getResource(id));
	}

	@Test
	public void enableKeyboardOpensTheInputMethodSettings() {
		InstallGuideActivity activity = launch();
		view(activity, "id.to_lang_setting_button").performClick();
		// getNextStartedActivity takes the first started intent not yet taken, so this test sees
		// only the launch its own click caused.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void openSettingsStartsThePreferenceActivity() {
		InstallGuideActivity activity = launch();
		view(activity, "id.to_mazec_setting_button").performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MazecPreferenceActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), started.getComponent().getPackageName());
	}

	@Test
	public void theTryOutFieldTakesFocusWhenTouched() {
		InstallGuideActivity activity = launch();
		View form = view(activity, "id.input_form");
		// The field must start without focus, or the check below would pass without the touch
		// doing anything.
		assertFalse(form.hasFocus());
		long now = SystemClock.uptimeMillis();
		form.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(form.hasFocus());
	}

	@Test
	public void supportButtonOpensTheSupportPageAndOtherRowsAreHidden() {
		InstallGuideActivity activity = launch();
		for (String id : new String[] {"id.website_line", "id.website_message", "id.website_button", "id.twitter_line", "id.twitter_message", "id.twitter_button"}) {
			// The id is the assertion message, so a failure names which of the six views was left
			// visible.
			assertEquals(id, View.GONE, view(activity, id).getVisibility());
		}
		view(activity, "id.global_support_button").performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://getsatisfaction.com/example-product"), started.getData());
	}

	@Test
	public void withoutTheNoteAppTheImportButtonsAndTheirSectionAreHidden() {
		InstallGuideActivity activity = launch();
		// Unlike InstallGuideImportTest, no package for the note app is installed here, so all
		// three import buttons and the import_line view are expected to be gone.
		assertEquals(View.GONE, view(activity, "id.button_import_from_7notes").getVisibility());
		assertEquals(View.GONE, view(activity, "id.button_import_from_beta").getVisibility());
		assertEquals(View.GONE, view(activity, "id.button_import_from_trial").getVisibility());
		assertEquals(View.GONE, view(activity, "id.import_line").getVisibility());
	}
}

/*
 * Runs the Mushroom round trip: an editor is bound to MazecIms, startMushroom sends the text to
 * MushProxyActivity, and the proxy forwards it for a result to another app's activity answering
 * the Mushroom action. After the proxy returns, restarting input commits the answer into the
 * editor. installMushroomApp registers that outside activity with the shadow package manager so
 * the forwarded intent resolves. A second round returns a result with no data and checks that the
 * editor keeps its text.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;


import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MushProxyActivityTest {
	/** Installs another app's activity answering the Mushroom intent. */
	static void installMushroomApp(Application app) {
		// A made-up component in another package; it only has to be resolvable, since its code
		// never runs.
		ComponentName mushroom = new ComponentName("org.example.mushroom", "org.example.mushroom.ReplaceActivity");
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		packageManager.addActivityIfNotPresent(mushroom);
		IntentFilter filter = new IntentFilter(MushProxyActivity.MUSH_ACTION);
		filter.addCategory(MushProxyActivity.MUSH_CATEGORY);
		// CATEGORY_DEFAULT is needed because Android adds it to implicit intents passed to
		// startActivity when resolving them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(mushroom, filter);
	}

	@Test
	public void forwardsTheTextToTheMushroomAppAndCommitsItsAnswer() {
		Application app = RuntimeEnvironment.getApplication();
		installMushroomApp(app);

		// an editor bound to the input method
		Activity editorActivity = Robolectric.setupActivity(Activity.class);
		EditText editor = new EditText(editorActivity);
		editorActivity.setContentView(editor);
		EditorInfo info = new EditorInfo();
		// onCreateInputConnection fills info from the editor, so packageName and inputType are set
		// after it to take effect.
		InputConnection connection = editor.onCreateInputConnection(info);
		info.packageName = app.getPackageName();
		info.inputType = InputType.TYPE_CLASS_TEXT;
		MazecIms ims = Robolectric.buildService(MazecIms.class).create().get();
		InputMethod inputMethod = ims.onCreateInputMethodInterface();
		// Binds the service to this editor's connection, the place where the answer is later
		// committed.
		inputMethod.startInput(connection, info);

		ims.startMushroom("tokyo");
		Intent toProxy = shadowOf(app).getNextStartedActivity();
		// The proxy is built from the intent the service started, so it sees the same extras as in
		// use.
		MushProxyActivity proxy = Robolectric.buildActivity(MushProxyActivity.class, toProxy).setup().get();

		// The proxy forwards the text for a result during setup, so the request is already
		// recorded.
		ShadowActivity.IntentForResult forwarded = shadowOf(proxy).getNextStartedActivityForResult();
		assertEquals(MushProxyActivity.MUSH_ACTION, forwarded.intent.getAction());
		assertTrue(forwarded.intent.hasCategory(MushProxyActivity.MUSH_CATEGORY));
		assertEquals("tokyo", forwarded.intent.getStringExtra(MushProxyActivity.REPLACE_KEY));

		// Plays the outside app's answer; receiving it is what makes the proxy finish.
		shadowOf(proxy).receiveResult(forwarded.intent, Activity.RESULT_OK,
				new Intent().putExtra(MushProxyActivity.REPLACE_KEY, "Tokyo"));
		assertTrue(proxy.isFinishing());

		// back in the editor, the answer is committed (with the input method's word space after it)
		inputMethod.restartInput(connection, info);
		// Advances the main looper by a second so a commit scheduled with a delay after the
		// restart has run; trim drops the word space the service adds.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Tokyo", editor.getText().toString().trim());

		// an answer that carries no text leaves the editor's text as it is
		ims.startMushroom("Tokyo");
		proxy = Robolectric.buildActivity(MushProxyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// A null data intent stands for an answer with no text.
		shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(proxy.isFinishing());
		inputMethod.restartInput(connection, info);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Tokyo", editor.getText().toString().trim());
	}
}

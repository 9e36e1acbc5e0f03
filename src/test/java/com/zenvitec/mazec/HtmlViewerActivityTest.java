/*
 * Opens HtmlViewerActivity with a title and a URL in its intent and checks that it shows that
 * title and loads that URL in its WebView.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlViewerActivityTest {
	@Test
	public void showsTheGivenUrlUnderTheGivenTitle() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlViewerActivity.class);
		intent.putExtra("title", "Licences");
		intent.putExtra("url", "file:///android_asset/copyright.html");
		HtmlViewerActivity activity = Robolectric.buildActivity(HtmlViewerActivity.class, intent).setup().get();

		assertEquals("Licences", activity.getTitle().toString());
		WebView webView = (WebView) activity.findViewById(RHelper.getResource("id.webView"));
		// Robolectric renders no page, so the shadow's record of the last URL loaded is what can
		// be checked.
		assertEquals("file:///android_asset/copyright.html", shadowOf(webView).getLastLoadedUrl());
	}
}

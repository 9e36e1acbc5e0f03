/*
 * Relays a string through another activity that answers the mush action and category. It reads the
 * text from its own launching intent and starts such an activity with it. When a result comes
 * back, it hands the replaced text to the running MazecIms and finishes. hasMushIntents lets
 * callers check beforehand whether any matching activity is installed.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

public class MushProxyActivity extends Activity {
	public static final String MUSH_ACTION = "com.adamrocker.android.simeji.ACTION_INTERCEPT";
	public static final String MUSH_CATEGORY = "com.adamrocker.android.simeji.REPLACE";
	public static final String REPLACE_KEY = "replace_key";
	/**
	 * Used as the request code, not a result code; onActivityResult matches requestCode against
	 * it.
	 */
	public static final int RESULT_CODE = 0;

	/**
	 * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
	 */
	public static boolean hasMushIntents( Context context)
	{
		Intent mushIntent = new Intent();
		mushIntent.setAction(MUSH_ACTION);
		mushIntent.addCategory(MUSH_CATEGORY);

		List<ResolveInfo> mushIntentResolvers =
			context.getPackageManager().
				queryIntentActivities(mushIntent,
					PackageManager.MATCH_DEFAULT_ONLY);

		return (mushIntentResolvers.size() > 0)? true : false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hides this activity's window while the other activity runs.
		setVisible(false);

		// 自分に届いたインテントから文字列を取り出す
		Intent intent = getIntent();
		String str = intent.getStringExtra(REPLACE_KEY);

		Intent mushIntent = new Intent();
		mushIntent.setAction(MUSH_ACTION);
		mushIntent.addCategory(MUSH_CATEGORY);
		// str is null when the launching intent lacks the extra, and is forwarded as is.
		mushIntent.putExtra(REPLACE_KEY, str);
		List<ResolveInfo> mushIntentResolvers =
			getPackageManager().
				queryIntentActivities(mushIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
		if (mushIntentResolvers.size() > 0) {
			startActivityForResult(mushIntent, RESULT_CODE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stays empty on cancel, on another request code, on a null intent or a missing extra, so
		// MazecIms always receives a non-null string.
		String result = "";
		if (requestCode == RESULT_CODE && resultCode == Activity.RESULT_OK && data != null) {
			String replaced = data.getStringExtra(REPLACE_KEY);
			if (replaced != null) {
				result = replaced;
			}
		}

		// mushのActivityが消え、自分に戻ってきた時に変換された文字列が設定されるようにしておく。
		MazecIms ims = MazecIms.getInstance();
		if (ims != null) {
			ims.setMushResult(result);
		}

		finish();
	}

}

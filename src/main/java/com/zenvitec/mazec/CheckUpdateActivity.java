/*
 * Runs a dictionary update check in a title-less activity that finishes itself once the check
 * reports completion. A boolean extra picks the mode: true selects the user-requested check and
 * false the startup check. The task manager points at this activity while the check runs and is
 * reset to null in the finish callback.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.Window;

import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;

public class CheckUpdateActivity extends FragmentActivity{

	/** 辞書の更新チェックを実行し、終了したら閉じるActivity。 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
		
    	CmTaskManager.initialize();
    	CmTaskManager.getInstance().setActivity(this);
    	
		// The window feature is requested before any content view is set, which Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Intent intent = getIntent();
		// A launch without the extra defaults to true, the user-requested check.
		boolean isShowResultMessage = intent.getBooleanExtra("com.zenvitec.mazecenshowmsg", true);
		NtDownloadManagerForMazecDic.OnFinishedListener  listener = new NtDownloadManagerForMazecDic.OnFinishedListener() {
			@Override
			public void onFinish(boolean result) {
				CmTaskManager.initialize();
		    	CmTaskManager.getInstance().setActivity(null);
		    	CheckUpdateActivity.this.finish();
				return;
			}
		};
		
		if (isShowResultMessage == true) {
			NtDownloadManagerForMazecDic  download = new NtDownloadManagerForMazecDic(this);
			download.dictionaryUpdateCheckOnUserOperation(listener);
		}
		else {
			NtDownloadManagerForMazecDic  download = new NtDownloadManagerForMazecDic(this);
			download.dictionaryUpdateCheckOnStartup(listener);
		}
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch closes the activity at once, even if the check is still running.
		finish();
		return false;
	}
	
	public static void startActivityForUserOperation(Context context) {
		Intent  intent = new Intent(context, CheckUpdateActivity.class);
		// NEW_TASK lets these starters be called with a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.zenvitec.mazecenshowmsg", true);
		context.startActivity(intent);
	}
	
	public static void startActivityForStartUp(Context context) {
		Intent  intent = new Intent(context, CheckUpdateActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.zenvitec.mazecenshowmsg", false);
		context.startActivity(intent);
	}
	
}

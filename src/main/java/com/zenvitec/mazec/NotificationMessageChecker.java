/*
 * Starts at most one background checker thread, and only when a week has passed since the stored
 * last-check time and a connected network exists. The static instance_ reference, guarded by the
 * class lock, is shared by both static methods.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class NotificationMessageChecker extends Thread {

	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which fits in int before widening to long.
	 */
	public static final long CHECK_TIME_SPAN = 7 * 24 * 60 * 60 * 1000; // 1 week

	private static final String NOTIFY_TAG = "mazec-msg";

	private static final int SOCKET_TIMEOUT = 3000;
	private static final int CONNECT_TIMEOUT = 3000;
	private static final String RESPONSE_CHAR_SET = "UTF-8";

	private static final String KEY_SEQ   = "id";
	private static final String KEY_URL   = "url";
	private static final String KEY_TITLE = "title";
	private static final String KEY_MSG   = "msg";

	private static NotificationMessageChecker instance_ = null;

	public static void startChecking()
	{
		synchronized (NotificationMessageChecker.class) {
			// Returns while a started thread is still alive, so a second call never starts a
			// parallel checker.
			if (instance_ != null && instance_.isAlive()) return;
			instance_ = null;

			long time = System.currentTimeMillis();
			Context ctx = MazecIms.getInstance();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

			// 前回の確認日時から一定期間が経過していなければ何もしない
			long checkTime = sp.getLong("last_notifed_datetime", -1);
			// A missing key gives -1, which skips the wait; with a stored time T the check
			// proceeds only once now reaches T + 604,800,000.
			if (checkTime > 0 && time < checkTime + CHECK_TIME_SPAN) return;

			// アクティブなネットワーク接続が存在することを保証
			ConnectivityManager connMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
			if (netInfo == null || !netInfo.isConnected()) return;

			instance_ = new NotificationMessageChecker();
			instance_.start();
		}
	}

	public static void stopChecking()
	{
		synchronized (NotificationMessageChecker.class) {
			// Only drops the reference; a running thread carries on, and the next startChecking
			// skips the alive test because instance_ is null.
			instance_ = null;
		}
	}

	@Override
	public void run()
	{

	}

}

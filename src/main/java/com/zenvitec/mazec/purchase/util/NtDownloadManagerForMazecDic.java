/*
 * Works out which purchased language dictionaries need downloading, then takes the user through
 * that download. The three public entry points all go through performDownloadTaskInBackground. It
 * gets a locale-to-URL map in one of two ways: from the result cached in SharedPreferences (only
 * at startup, while the last check is under 24 hours old), or from checkUpdateAsync.
 * checkUpdateAsync builds the locale list from purchases, compares installed versions with server
 * data and saves the result. An empty map leads to a no-update message. A non-empty map leads to
 * an offline message or a select dialog, whose download choice hands the map and the
 * OnFinishedListener to a background task.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//ダウンロードの必要性をチェックしてダウンロードを行う機能を担うクラス
public class NtDownloadManagerForMazecDic
{
    /**
     * May be null when the object was built without a context; getContext covers that case.
     */
    Context m_context;

    //ダウンロード完了時のコールバックインターフェース
    public interface OnFinishedListener
    {
        //ダウンロード完了時にコールされる
        public void onFinish(boolean allSucceeded);
    };
    public NtDownloadManagerForMazecDic(Context context)
    {
        m_context = context;
    }

    /**
     * Returns the constructor's context, or the activity held by CmTaskManager when that was null.
     * The fallback itself can be null, as other methods here check that activity for null before
     * using it.
     */
    public Context getContext()
    {
        Context context = m_context;
        if(context == null){
            context = CmTaskManager.getInstance().getActivity();
        }
        return context;
    }

    //ダウンロード機能の本体処理
    //ダウンロードの必要性をチェックし必要があれば選択ダイアログを出して、ユーザーの選択したバックグランドでダウンロードを実行する
    //ダウンロードの必要性のチェック結果が「不必要」もしくはダウンロード処理そのものに失敗したときにonFinishedメソッドがCallbackされる
    //その他どういうところにダイアログを出すかフラグで切り替える

    //起動時のダウンロードチェックメインルーチン
    public void dictionaryUpdateCheckOnStartup(final OnFinishedListener listener){
        // Startup: no completion or offline dialog, no no-update dialog, and a cached check result
        // under 24 hours old is reused instead of asking the server.
        performDownloadTaskInBackground(listener, false, false, true);
    }

    //購入操作時のダウンロードチェックメインルーチン
    public void dictionaryUpdateCheckOnPurchaseOperation(final OnFinishedListener listener){
        // Purchase: the offline dialog may be shown, a no-update result stays silent, and the
        // server is always queried.
        performDownloadTaskInBackground(listener, true, false, false);
    }
    
    //ユーザー操作からの辞書ダウンロードチェックメインルーチン
    public void dictionaryUpdateCheckOnUserOperation(final OnFinishedListener listener){
        // User request: both the offline and the no-update dialog may be shown, and the server is
        // always queried.
        performDownloadTaskInBackground(listener, true, true, false);
    }

    //辞書ダウンロードメイン
    //showCompletedMsg=ダウンロード完了時に「完了しました」ダイアログを出すかどうか(通知を受け取った方がダウンロードタスクを抜けた事に気づくように出して上げるのが無難)
    //showNoUpdateDialog=アップデート対象が無い場合ダイアログを出すかどうか
    public void performDownloadTaskInBackground(final OnFinishedListener listener, boolean showCompletedMsg, boolean showNoUpdateDialog, boolean isStartup){
        LinkedHashMap<String, String> downloadDicInfo;
        // Only the startup path may skip the server. Every other path calls checkUpdateAsync,
        // which also refreshes the cached result and its timestamp.
        if(isStartup && !shouldUpdateCheck(getContext())){
            downloadDicInfo = getUpdateInfoFromPreference(getContext());
        }else{
            downloadDicInfo = checkUpdateAsync(getContext(), showCompletedMsg, listener);
        }
        performDownloadTaskInBackground(listener, downloadDicInfo, showCompletedMsg, showNoUpdateDialog);
    }

    //辞書ダウンロードメイン
    //downloadDicInfo = [locale:URL]の連想配列を渡す(バックグランドダウンロード実行クラスに渡す。受け側を改修すれば他でもOK)
    //showCompletedMsg=ダウンロード完了時に「完了しました」ダイアログを出すかどうか(通知を受け取った方がダウンロードタスクを抜けた事に気づくように出して上げるのが無難
    //showNoUpdateDialog=アップデート対象が無い場合ダイアログを出すかどうか
    private void performDownloadTaskInBackground(final OnFinishedListener listener, final LinkedHashMap<String, String> downloadDicInfo, final boolean showCompletedMsg, final boolean showNoUpdateDialog)
    {
        // A null map comes only from checkUpdateAsync. It has already called the listener, or
        // passed it to showOfflineMsg, before returning null, so returning here keeps the listener
        // from being reported twice.
        if(downloadDicInfo == null){
            return;//通信エラー等が発生し、使うことの出来ないインスタンスが渡されてきた場合はタスクを抜ける
        }
        //必要な辞書はないが購入はしている
        if(downloadDicInfo.size()==0)
        {
            // With nothing to download, the listener gets onFinish(false), either on the dialog's
            // click or straight away when no dialog is shown.
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(listener != null){
                        listener.onFinish(false);
                    }
                }
            };
            // showNoUpdateMsg calls dialogListener directly when the dialog is suppressed, so the
            // listener is reached with or without a dialog.
            showNoUpdateMsg(getContext(), showCompletedMsg, showNoUpdateDialog, dialogListener);
            return;
        }

        //ネットワークが切られたらダウンロードを行わない
        boolean needsUpdate = (downloadDicInfo.size() > 0);
        // True only when every locale in the map is already installed. It picks update rather than
        // download wording for the dialogs and is passed on to the download task. For example,
        // {ja_JP, fr_FR} with fr_FR not installed gives false.
        final boolean isUpdate = isUpdate(getContext(), downloadDicInfo);
        // Connectivity is checked before asking the user, so an offline device gets the offline
        // message instead of a choice it cannot act on.
        if (!LbInAppPurchaseUtils.isNetworkAvailable(getContext()))
        {
            // オフライン表示する
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(listener != null){
                        listener.onFinish(false);
                    }
                }
            };
            showOfflineMsg(getContext(), showCompletedMsg, needsUpdate, isUpdate, dialogListener);
            return;
        }

        //通信経由事前にチェックする
        DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Records whether a download task was started. If none was, the listener gets
                // onFinish(true) at the end. That covers cancel (which is 0), the other button,
                // and a click with no activity outside Kindle.
                boolean called = false;
                // The activity is looked up again at click time, since the one used to show the
                // dialog may have gone.
                final FragmentActivity activity = CmTaskManager.getInstance().getActivity();

                if(activity != null){
                    // On this path the download starts on BUTTON_NEGATIVE.
                    // showDownloadSelectDialog passes the later label before the download label to
                    // selectDialog, so the button constant and the label order must change
                    // together.
                    if(which == DialogInterface.BUTTON_NEGATIVE) //ダウンロードOK
                    {
                        called = true;

                        //バックグランド実行ダウンロードスレッドに抜けて行く(渡したい辞書情報をコンストラクタ指定する)
                        final NtDownloadBackgroundTaskForMazecDic dlTask = new NtDownloadBackgroundTaskForMazecDic(getContext(), downloadDicInfo, isUpdate, showCompletedMsg, listener);
                        try
                        {
                            // execute is posted to the UI thread. If posting throws, the error is
                            // only logged, and because called is already true the listener is not
                            // called here.
                            CmTaskManager.getInstance().runOnUIThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    dlTask.execute();
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            CmLog.error("[NtDownloadManagerForMazecDic]error occurred in download dictinary: %s", e.toString());
                        }
                    }
                }else if(LbInAppPurchaseUtils.isKindle()){
                    if(which == DialogInterface.BUTTON_POSITIVE) //ダウンロードOK
                    {
                        called = true;


                        //バックグランド実行ダウンロードスレッドに抜けて行く(渡したい辞書情報をコンストラクタ指定する)
                        final NtDownloadBackgroundTaskForMazecDicKindle dlTask = new NtDownloadBackgroundTaskForMazecDicKindle(getContext(), downloadDicInfo, isUpdate, showCompletedMsg, listener);
                        try
                        {
                            CmTaskManager.getInstance().runOnUIThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    dlTask.execute();
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            CmLog.error("[NtDownloadManagerForMazecDicKindle]error occurred in download dictinary: %s", e.toString());
                        }
                    }
                }
                if(!called){
                    if(listener != null){
                        listener.onFinish(true);
                    }
                }
            }
        };
        // Everything after the user's choice happens in selectListener above.
        showDownloadSelectDialog(getContext(), isUpdate, selectListener);
    }

    //起動時のダウンロードチェック時にアップデート情報の有効期限
    private static final long sUpdateCheckDuration = (long)(24 * 60 * 60 * 1000);//24時間

    //辞書ダウンロード状態の読み込みを行う(すでに読み込まれている場合は何もしない)
    //起動時や定期的にこの関数を呼ぶこと
    public static void loadUpdateInfo(Context context){
        // A cached result still under 24 hours old makes this a no-op.
        loadUpdateInfo(context, false);
    }

    //辞書ダウンロード状態の読み込みを行う
    public static void loadUpdateInfo(Context context, boolean force){
        // A null listener means checkUpdateAsync waits for the server state only when some
        // purchased dictionary is not installed. The returned map is dropped, but it is still
        // saved to SharedPreferences.
        if(shouldUpdateCheck(context) || force){
            checkUpdateAsync(context, false, null);
        }
    }

    //辞書ダウンロード状態をネットワークから取得する必要性をチェックする
    public static boolean shouldUpdateCheck(Context context){
        // Starts true, so a missing or unparsable timestamp forces a server check; a
        // ParseException is swallowed for that reason.
        boolean needsUpdate = true;
        SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(context);
        String lastUpdateDate = prefs.getString("UpdateCheckedDate", null);
        if(lastUpdateDate != null){
            // Must match the pattern used in saveUpdateInfo, or every parse fails and the server
            // is queried on each call.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
            try {
                Date date = simpleDateFormat.parse(lastUpdateDate);
                // For example, a check saved 23 hours ago gives 82,800,000 < 86,400,000, so no new
                // check; after 25 hours one is needed.
                if((new Date().getTime() - date.getTime()) < sUpdateCheckDuration){
                    needsUpdate = false;
                }
            } catch (ParseException e) {
            }
        }
        return needsUpdate;
    }

    //辞書ダウンロード状態をネットワークから取得する必要性をチェックするためのフラグをクリア
    public static void clearUpdateCheckFlag(Context context){
        // Only the timestamp is removed. The saved UpdateDic: entries stay, but the next
        // shouldUpdateCheck returns true.
        SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(context);
        String lastUpdateDate = prefs.getString("UpdateCheckedDate", null);
        if(lastUpdateDate != null){
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("UpdateCheckedDate");
            editor.commit();
        }
    }

    //辞書ダウンロード状態を取得する
    //前回のチェック結果が有効ならSharedPreferencesから、そうでなければサーバーから取得する
    public static LinkedHashMap<String, String> getUpdateInfo(Context context, OnFinishedListener listener){
        // Same cache rule as the startup path: a fresh saved result is returned without contacting
        // the server.
        if(!shouldUpdateCheck(context)){
            return getUpdateInfoFromPreference(context);
        }
        return checkUpdateAsync(context, false, listener);
    }

    //サーバーからダウンロード可能な辞書情報を取得する。結果はSharedPreferencesに保存される
    static private LinkedHashMap<String, String> checkUpdateAsync(Context context, boolean showCompletedMsg, OnFinishedListener listener){
        // Runs on the calling thread and may sleep in 500 ms steps while waiting for the server
        // state. It returns null after reporting to the listener when nothing is purchased, when
        // the state is 3, or when there is no dictionary data. Otherwise it returns a possibly
        // empty map of locale to URL, which is also saved with a new timestamp.
        CmLog.debug("NtDownloadManagerForMazecDic#checkUpdateAsync");
        //購入しているアドオンモジュールから対象の辞書一覧を作る

        ArrayList<String> addonLangList = new ArrayList<String>();
        //アド恩マルチを購入している場合全辞書が対象
        if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL))
        {
            // The all-languages product adds all 13 locales in this fixed order. The order becomes
            // the insertion order of the result map.
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ja));
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.en));
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.fr));
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.de));
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.it));
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHans));
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHant));
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ko));
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.es));
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ru));
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pt));
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.nl));
            addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pl));
        }
        else
        {
            //日本語の辞書は購入している場合のみ対象
            if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA))
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ja));
            else if(LbInAppPurchaseUtils.isKindle())
            {
                //何もせず
            }

            //英語の辞書はKindle版以外では常にダウンロード可能
            if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN))
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.en));
            else if(!LbInAppPurchaseUtils.isKindle())
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.en));

            //フランスユーザの辞書
            if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR))
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.fr));

            //ドイツユーザの辞書
            if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE))
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.de));

            //イタリアユーザの辞書
            if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT))
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.it));

            //中国ユーザの辞書
            if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH))
            {
                // One Chinese product adds both the simplified and the traditional dictionary.
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHans));
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHant));
            }

            //韓国ユーザの辞書
            if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO))
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ko));

            // スペイン語ユーザの辞書
            if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES))
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.es));

            // ロシア語ユーザの辞書
            if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU))
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ru));

            // ポルトガル語ユーザの辞書
            if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT))
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pt));

            // オランダ語ユーザの辞書
            if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL))
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.nl));

            // ポーランド語ユーザの辞書
            if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL))
                addonLangList.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pl));
        }

        // For example, a Kindle install with no add-on purchases ends up here, since English is
        // added there only when bought.
        if(addonLangList.size()==0)
        {
            if(listener != null){
                listener.onFinish(false);
            }
            return null;
        }

        // インストールされているアドオンをチェックする
        // Androidインストールバージョンよりも新しいバージョンのファイルがサーバーにあるかどうかで判定してダウンロードの必要性ありとする
        LangResouceManager langResouceManager = LangResouceManager.getInstance(context);
        // Installed versions are collected up front. A locale that is available but whose
        // getVersion returns null or throws is left out of installedMazecAddonVersions, and so is
        // later treated as not installed.
        List<String> availableLangList = langResouceManager.getAvailableLanguages(false,true);
        LinkedHashMap<String, LangResouceManager.VersionInfo> installedMazecAddonVersions = new LinkedHashMap<String, LangResouceManager.VersionInfo>();
        boolean hasNotInstalled = false;
        for (String mazecLangStr : addonLangList){
            if(availableLangList.contains(mazecLangStr)){
                try{
                    LangResouceManager.VersionInfo langVerInfo = langResouceManager.getVersion(mazecLangStr);
                    if(langVerInfo != null){
                        installedMazecAddonVersions.put(mazecLangStr, langVerInfo);
                    }
                }catch (Exception e){
                    CmLog.error(e, "[NtDownloadManagerForMazecDic]perform" +
                            "DownloadTaskInBackground");
                }
            }else{
                // Any purchased locale missing from the device makes the code below wait for the
                // server state.
                hasNotInstalled = true;
            }
        }

        //サーバーの状態取得を開始する
        NtSysInfoManager.updateStateAsync(context);
        // The wait below runs when some dictionary is not installed or a check hands a listener;
        // the input method's own getUpdateInfo (no listener) reads the data without waiting.
        if(hasNotInstalled || listener != null){
            //状態取得の完了を待つ
            while(NtSysInfoManager.GetState() == 0)
            {
                try
                {
                    // Polls every 500 ms for as long as the state stays 0; an interruption is
                    // ignored and polling continues.
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {}//do nothing
            }
            // A state of 3 is handled as offline: the offline message is shown and null is
            // returned, so the caller does nothing further.
            if(NtSysInfoManager.GetState() == 3)
            {
                // オフライン表示する
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(listener != null){
                            listener.onFinish(false);
                        }
                    }
                };
                boolean needsUpdate = true;
                // needsUpdate is forced true so the offline message always appears when dialogs
                // are allowed.
                boolean isUpdate = !hasNotInstalled;//新規インストールでない場合はアップデートとする
                showOfflineMsg(context, showCompletedMsg, needsUpdate, isUpdate, dialogListener);
                return null;
            }
        }
        //同期関数でサーバーから辞書データを取得
        //"mazec.dic"が辞書用のsubtype
        Map<String, Object> dictionaryData = NtSysInfoManager.GetDictionaryData("mazec.dic");
        // A missing dictionary payload reports onFinish(false), and the cached result is left
        // untouched.
        if(dictionaryData == null){
            if(listener != null){
                listener.onFinish(false);
            }
            return null;
        }

        LinkedHashMap<String, String> downloadDicInfo = new LinkedHashMap<String, String>();
        for (String mazecLangStr : addonLangList)
        {
            //対応している辞書のバージョン
            int installedVersion = 0;
            try{
                // The supported version reported by LangResouceManager is the key into the server
                // data. A locale whose lookup throws is skipped entirely, with no download and no
                // entry.
                installedVersion = langResouceManager.getSupportedVersion(mazecLangStr).mVer;
            }catch (Exception e){
                CmLog.error(e, "[NtDownloadManagerForMazecDic]perform" +
                        "DownloadTaskInBackground");
                continue;
            }
            Map<String, Object> latestDicInfo = (Map<String, Object>)dictionaryData.get(mazecLangStr);
            // Server data is read as locale → supported version as a string → fields such as
            // "Vlang-mi" and "url". For example, ja_JP with supported version 3 reads
            // dictionaryData["ja_JP"]["3"].
            Map<String, Object> latestDicVerList = (latestDicInfo != null) ? (Map<String, Object>)latestDicInfo.get(Integer.toString(installedVersion)): null;
            // A locale with no server entry for its supported version is never offered for
            // download.
            if (latestDicVerList == null)
                continue;

            boolean needsUpdate = false;
            LangResouceManager.VersionInfo langVerInfo = installedMazecAddonVersions.get(mazecLangStr);
            // When the supported version is below the installed major version, needsUpdate stays
            // false.
            if(langVerInfo != null)
            {
                //インストールされている辞書のバージョン
                int majorVersion = langVerInfo.mVerMajor;
                int minorVersion = langVerInfo.mVerMinor;

                //対応バージョンを上げていたら辞書を無条件にDL
                if(installedVersion > majorVersion){
                    needsUpdate = true;
                    CmLog.debug("[%s]need update. major version : local=%d, server=%d", mazecLangStr, majorVersion, installedVersion);
                }else if(installedVersion == majorVersion){
                    //インストールされているバージョンとサーバーのマイナーバージョンを比較する
                    String installedVersionMinor = (String)latestDicVerList.get("Vlang-mi");
                    try
                    {
                        // For example, installed 3.1 with server "Vlang-mi" "2" gives 2 > 1, so it
                        // is downloaded. A null or non-numeric value throws and also forces a
                        // download.
                        if(Integer.parseInt(installedVersionMinor) > minorVersion){
                            //サーバーにインストール済みのものより新しいバージョンがある
                            needsUpdate = true;
                            CmLog.debug("[%s]need update. minor version : local=%d, server=%s", mazecLangStr, minorVersion, installedVersionMinor);
                        }
                    }
                    catch (Exception e)
                    {
                        CmLog.error(e, "[NtDownloadManagerForMazecDic]perform" +
                                "DownloadTaskInBackground");
                        //なにかエラーが出たら無条件にDLする
                        needsUpdate = true;
                    }
                }
            }
            else
            {
                //未インストールの辞書はDLする
                needsUpdate = true;
            }
            if(needsUpdate)
            {
                // The URL is stored as read from the server entry, without a check.
                String dicUrl = (String)latestDicVerList.get("url");
                downloadDicInfo.put(mazecLangStr, dicUrl);
            }        
        }
        //チェック結果を保存する(購入しているアドオンが一つもない場合ここには来ない)
        saveUpdateInfo(downloadDicInfo, context);
        return downloadDicInfo;
    }

    //アップデートチェックの結果をSharedPreferencesに保存する
    private static void saveUpdateInfo(Map<String, String> downloadDicInfo, Context context){
        // The timestamp and the replacement UpdateDic: entries go through one editor and one
        // commit. An exception before commit writes nothing and leaves the previous cache intact;
        // it is only logged.
        try{
            SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
            String currentDate = simpleDateFormat.format(new Date());
            editor.putString("UpdateCheckedDate", currentDate);

            //以前の辞書情報は一旦削除
            Map<String, ?> all = prefs.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (entry.getKey().startsWith("UpdateDic:")) {
                    editor.remove(entry.getKey());
                }
            }
            for (Map.Entry<String, String> entry : downloadDicInfo.entrySet())
            {
                String loc = entry.getKey();
                String downloadUrl = entry.getValue();
                editor.putString("UpdateDic:" + loc, downloadUrl);
            }

            editor.commit();
        }catch (Exception e){
            CmLog.error(e);
        }
    }

    //最後に保存されたアップデートチェックの結果を取得する
    private static LinkedHashMap<String, String> getUpdateInfoFromPreference(Context context){
        // Rebuilds the map by stripping the "UpdateDic:" prefix, so "UpdateDic:ja_JP" becomes
        // "ja_JP". With nothing saved, the map is empty, and performDownloadTaskInBackground then
        // takes the no-update path.
        LinkedHashMap<String, String> downloadInfo= new LinkedHashMap<String, String>();
        try{
            SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(context);
            Map<String, ?> all = prefs.getAll();
            for(Map.Entry<String, ?> entry : all.entrySet()){
                String key = entry.getKey();
                if(key.startsWith("UpdateDic:")){
                    // Assumes every UpdateDic: value is a String, as saveUpdateInfo writes. A
                    // different type throws ClassCastException, is logged, and ends the loop with
                    // the entries read so far.
                    downloadInfo.put(key.substring("UpdateDic:".length()), (String)entry.getValue());
                }
            }
        }catch (Exception e){            
            CmLog.error(e);
        }
        return downloadInfo;
    }

    //アップデートなし時のダイアログ表示
    static private void showNoUpdateMsg(final Context context, boolean showCompletedMsg, final boolean showNoUpdateDialog, final DialogInterface.OnClickListener listener){
        // When the dialog is suppressed, the listener is called at once with a null dialog and
        // which 0.
        if(!showNoUpdateDialog){
            //ダイアログを出さない場合はリスナーのみ呼んで抜ける
            if(listener != null){
                listener.onClick(null, 0);
            }
            return;
        }
        final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
        String title = context.getResources().getString(RHelper.getResource("string.dic_update_title"));
        final String message = context.getResources().getString(RHelper.getResource("string.dic_noupdate_msg"));
        try {
            if(activity != null){
                CmTaskManager.getInstance().runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LbInAppPurchaseUtils.confirmDialog(activity, message, title, listener);
                    }
                });
            }else{
                // Without an activity, only Kindle can show the message, through AddonStoreUtil;
                // elsewhere the listener is called directly so the flow still ends.
                if(LbInAppPurchaseUtils.isKindle()) {
                    AddonStoreUtil.showConfirmMsg(message, title, listener);
                }else{
                    //ダイアログを出さない場合はリスナーのみ呼んで抜ける
                    if(listener != null){
                        listener.onClick(null, 0);
                    }
                }
            }
        } catch (Exception e) {
            CmLog.error(e);
        }
        return;
    }

    //オフライン時のダイアログ表示
    //showCompletedMsg = ダイアログを表示するかどうか
    //needsUpdate = アップデートが必要かどうか
    //isUpdate = タイトルをアップデート用にするかどうか

    static private void showOfflineMsg(final Context context, boolean showCompletedMsg, boolean needsUpdate, final boolean isUpdate, final DialogInterface.OnClickListener listener){
        // Unlike showNoUpdateMsg, this dialog is gated by showCompletedMsg.
        if(!showCompletedMsg){
            //ダイアログを出さない場合はリスナーのみ呼んで抜ける
            if(listener != null){
                listener.onClick(null, 0);
            }
            return;
        }
        final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
        try {
            // The title reads update or download depending on isUpdate; the message text comes
            // from LbInAppPurchaseUtils or the offline string resource.
            final int titleId = getDialogTitle(isUpdate);
            if(activity != null){
                CmTaskManager.getInstance().runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LbInAppPurchaseUtils.showOfflineMsg(activity, titleId, listener);
                    }
                });
            }else{
                if(LbInAppPurchaseUtils.isKindle()) {
                    String title = context.getResources().getString(titleId);
                    AddonStoreUtil.showConfirmMsg(context.getResources().getString(RHelper.getResource("string.purchase_dialog_msg_offline")), title, listener);
                }else{
                    //ダイアログを出さない場合はリスナーのみ呼んで抜ける
                    if(listener != null){
                        listener.onClick(null, 0);
                    }
                }
            }
        } catch (Exception e) {
            CmLog.error(e);
        }
    }

    //メッセージ表示ダイアログ表示
    public static void showConfirmMsg(final Context context, final String errorMsg, boolean isUpdate, final OnFinishedListener listener){
        // Any dismissal reports onFinish(true). Unlike the private message helpers, the activity
        // check happens inside the posted runnable, and the no-activity fallback also runs on the
        // UI thread.
        final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
        final String title = context.getString(getDialogTitle(isUpdate));
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {    
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                if(listener != null){
                    listener.onFinish(true);
                }
            }
        };
        try{
            CmTaskManager.getInstance().runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(activity != null){
                        LbInAppPurchaseUtils.confirmDialog(activity, errorMsg, title, onClickListener);
                    }else{
                        if(LbInAppPurchaseUtils.isKindle()) {
                            AddonStoreUtil.showConfirmMsg(errorMsg, title, onClickListener);
                        }else{
                            if(listener != null){
                                listener.onFinish(true);
                            }
                        }
                    }
                }
            });
        }catch(Exception e){
            CmLog.error(e);
        }
    }

    /**
     * Cancelling the dialog is turned into onClick(null, 0), so the listener sees a which that
     * matches neither button and treats it as not downloading.
     */
    static public void showDownloadSelectDialog(final Context context, final boolean isUpdate, final DialogInterface.OnClickListener listener)
    {
        DialogInterface.OnCancelListener defOnCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if(listener != null)
                {
                    listener.onClick(null, 0);
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = defOnCancelListener;//avoid warning

        final String title = context.getString(getDialogTitle(isUpdate));
        final String message = context.getString(getDownloadStartMessage(isUpdate));
        final String positiveMessage = context.getString(RHelper.getResource("string.dic_download_msg"));
        final String negativeMessage = context.getString(RHelper.getResource("string.dic_download_later_msg"));
        final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
        try
        {
             CmTaskManager.getInstance().runOnUIThread(new Runnable()
             {
                 @Override
                 public void run()
                 {
                     if(activity != null){
                         // Arguments pass the later label before the download label.
                         // selectListener matches this by treating BUTTON_NEGATIVE as download.
                         LbInAppPurchaseUtils.selectDialog(activity, message, title, negativeMessage, positiveMessage, listener, onCancelListener, true);

                     }else{
                         if(LbInAppPurchaseUtils.isKindle()){
                             DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                     // Only the Kindle positive button reaches the caller's
                                     // listener as a click; any other answer goes through the
                                     // cancel path.
                                     if(which == DialogInterface.BUTTON_POSITIVE){
                                         listener.onClick(dialog, which);
                                     }else{
                                         onCancelListener.onCancel(dialog);
                                     }
                                 }
                             };
                             AddonStoreUtil.selectDialog(message, title, positiveMessage, negativeMessage, l, true);
                         }else{
                             //ダイアログを出さない場合はダウンロードを選択したものとしてリスナーを呼ぶ
                             if(listener != null){
                                 // With no activity and no Kindle dialog, no question is asked and
                                 // the listener gets BUTTON_POSITIVE.
                                 listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                             }
                         }
                     }

                     // Records when the user was asked, in every branch and after the dialog has
                     // been dispatched; the key is not read in this class.
                     SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
                     Date currentDate = new Date();
                     String currentDateString = simpleDateFormat.format(currentDate);

                     LbInAppPurchaseUtils.getSharedPreferences(context).edit().putString("last_update_query_date", currentDateString).commit();
                 }
             });
        }
        catch (Exception e){
            CmLog.error(e);
        }
    }

    /**
     * Returns a resource id looked up by name through RHelper, not a string.
     */
    static public int getDialogTitle(boolean isUpdate){
        if(isUpdate)
            return RHelper.getResource("string.dic_update_title");
        else
            return RHelper.getResource("string.dic_download_title");
    }

    /**
     * Same lookup as getDialogTitle, choosing between the update and the first-download start
     * message.
     */
    static public int getDownloadStartMessage(boolean isUpdate){
        if(isUpdate)
            return RHelper.getResource("string.dic_update_start_msg");
        else
            return RHelper.getResource("string.dic_download_start_msg");
    }

    /**
     * Returns false as soon as one locale in the map is not installed. An empty map gives true,
     * but the only caller passes a non-empty map.
     */
    static private boolean isUpdate(Context context, LinkedHashMap<String, String> downloadDicInfo){
        LangResouceManager langResouceManager = LangResouceManager.getInstance(context);
        List<String> availableLangList = langResouceManager.getAvailableLanguages(false,true);

        for(Map.Entry<String, String> entry : downloadDicInfo.entrySet()){
            String loc = entry.getKey();

            if (!availableLangList.contains(loc)) {
                return false;
            }
        }
        return true;
    }
}

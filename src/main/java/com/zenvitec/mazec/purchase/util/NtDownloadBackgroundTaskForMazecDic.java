/*
 * Downloads and installs language dictionaries as an AsyncTask, one map entry at a time in
 * insertion order, where each key is a language and each value a URL. onPreExecute shows a
 * non-cancelable UiDownloadProgress dialog through CmTaskManager. doInBackground runs doDownload,
 * which for each entry fetches into a fresh temp directory via downloadExec, installs the file
 * through LangResouceManager, removes the temp files, and stops at the first download error or
 * cancel. m_error, m_errorMessage and m_canceled carry the outcome to onPostExecute, which then
 * shows a message or notifies the listener.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.LbDownloadUtil;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * アドオンストア
 * ダウンロード処理を行う非同期処理
 */
public class NtDownloadBackgroundTaskForMazecDic extends AsyncTask<Void, Void, Void> implements LbDownloadUtil.ILbDownloadUtilProgress {

    /**
     * Fallback for resources and preferences when CmTaskManager has no activity registered;
     * onPostExecute always uses this context.
     */
    Context m_context = null;
    /**
     * Set on the UI thread in initWithDownloadDic and cleared in dismissProgressDlg; it stays null
     * when no activity is registered, and in that case this object receives the progress
     * callbacks.
     */
    UiDownloadProgress m_downloadProgressDlg = null;
    /**
     * The progress callback methods act on these widgets only while they are non-null.
     */
    ProgressBar m_progressBar;
    ImageButton m_cancelBtn;
    LinkedHashMap<String, String> m_downloadDic;

    boolean m_isUpdate = false;
    boolean m_isCompleteMsg = false;
    NtDownloadManagerForMazecDic.OnFinishedListener m_listener;
    /**
     * Outcome flags read by onPostExecute: m_error marks a download or install failure with its
     * message, and m_canceled marks a download that returned no file.
     */
    boolean m_error = false;
    String m_errorMessage = null;
    int m_contentLength = 0;
    boolean m_canceled = false;

    /**
     * Prefix of the per-run temp directory, plus the name of the file that the download is written
     * to inside it.
     */
    static final String DOWNLOAD_TEMP_DIR = "mazec_dic_dl";
    static final String DOWNLOAD_TEMP_FILE = "download_dic";



    public NtDownloadBackgroundTaskForMazecDic(Context context, LinkedHashMap<String, String> downloadDic, boolean isUpdate, boolean isCompleteMsg, NtDownloadManagerForMazecDic.OnFinishedListener listener) {
        m_context = context;
        m_isUpdate = isUpdate;
        m_isCompleteMsg = isCompleteMsg;
        m_downloadDic = downloadDic;
        m_listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread, so the runOnUIThread call inside executes inline and the dialog
        // exists before doInBackground starts.
        initWithDownloadDic(m_downloadDic, m_isUpdate);
    }

    @Override
    protected Void doInBackground(Void... params) {
        doDownload(params);
        return null;
    }

    public void initWithDownloadDic(final LinkedHashMap<String, String> downloadDic, boolean isUpdate) {

        m_isUpdate = isUpdate;
        m_downloadDic = downloadDic;

        CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]initWithDownloadDic");

        try {
            CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // With no registered activity no dialog is shown and m_downloadProgressDlg
                    // stays null, which every later dialog update checks for.
                    FragmentActivity fa = CmTaskManager.getInstance().getActivity();

                    if (fa == null) {
                        return;
                    }

                    FragmentManager fm = fa.getSupportFragmentManager();
                    m_downloadProgressDlg = new UiDownloadProgress();
                    // ダウンロード中は操作出来ないようにする
                    (m_downloadProgressDlg).setCancelable(false);
                    (m_downloadProgressDlg).show(fm, "Download_Progress");
                }
            });
        } catch (Exception ex) {
            CmLog.error(ex, "[NtDownloadBackgroundTaskForMazecDic] initWithDownloadDic Failed.");
        }
    }

    public boolean isSuccess() {
        return !m_error;
    }
    public String getErrorMessage() {
        return m_errorMessage;
    }

    public void doDownload(Void... params) {
        File tmpDir = null;

        for (Map.Entry<String, String> entry : m_downloadDic.entrySet()) {

            String lang = entry.getKey();
            String url = entry.getValue();

            CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]doDownload : %s", lang);

            HashMap<String, Object> result;
            Context context;
            // Prefers the activity registered at the time each entry starts over the context given
            // to the constructor.
            if (CmTaskManager.getInstance().getActivity() != null) {
                context = CmTaskManager.getInstance().getActivity();
            } else {
                context = m_context;
            }
            onDownloadStart(context, lang);
            // A null result means no temp directory could be made. An errorMessage key marks
            // failure even when its value is null or empty, for example an exception without a
            // message caught in downloadExec.
            if (((result = downloadExec(context, url)) == null) || result.containsKey("errorMessage")) {
                CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]doDownload : error");
                m_error = true;
                String errorMsg = (result != null) ? (String)result.get("errorMessage") : null;
                if (errorMsg != null && errorMsg.length() > 0) {
                    // The resource text uses %@ placeholders, which are turned into %s for
                    // String.format; a text such as "failed: %@" with the error "timeout" gives
                    // "failed: timeout".
                    m_errorMessage = String.format(context.getResources().getString(RHelper.getResource("string.dic_download_failed_msg_with_error")).replaceAll("%@", "%s"), errorMsg);
                } else {
                    m_errorMessage = context.getResources().getString(RHelper.getResource("string.dic_download_failed_msg"));
                }
                if (result != null && result.get("tempDir") != null) {
                    try {
                        LbDownloadUtil.deleteDirOrFile((File)result.get("tempDir"));
                    } catch (Exception ex) {
                        CmLog.error(ex);
                    }
                }
                // Ends the whole loop at the first download error, so later languages are not
                // tried and onDownloadFinish is skipped for this entry.
                break;
            }
            try {
                tmpDir = (File)result.get("tempDir");
                String downloadFilePath = (String)result.get("filePath");
                if (downloadFilePath != null) {
                    // コンテンツ削除リストから除外する
                    SharedPreferences sp = LbInAppPurchaseUtils.getSharedPreferences(context);
                    SharedPreferences.Editor spe = sp.edit();
                    // Removes the preference stored under "UpdateDic:" plus the language key, if
                    // present, before installing; commit() writes synchronously on this background
                    // thread.
                    String updateKey = "UpdateDic:" + lang;
                    if (sp.getString(updateKey, null) != null) {
                        spe.remove(updateKey);
                    }
                    spe.commit();

                    // ダウンロードした辞書インストールする
                    File file = new File(downloadFilePath);
                    // A return value of zero or less counts as an install failure, but the loop
                    // still goes on to the next language.
                    if (LangResouceManager.getInstance(context).installLanguagePackage(file) <= 0) {
                        m_error = true;
                        m_errorMessage = context.getResources().getString(RHelper.getResource("string.dic_register_failed_msg"));
                    }

                } else {
                    CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]doDownload : canceled");
                    // A result with a temp directory but no file path is how downloadExec reports
                    // a cancel; the finally block still removes the directory, but
                    // onDownloadFinish is skipped.
                    m_canceled = true;
                    break;
                }
            } catch (IOException ex) {
                // Logged and reported as an install failure.
                CmLog.error(ex);
                m_error = true;
                m_errorMessage = context.getResources().getString(RHelper.getResource("string.dic_register_failed_msg"));
            } finally {
                // Runs after a success, an install failure or a cancel. listFiles() returns null
                // when the path is not a readable directory, and the exception that follows is
                // only logged.
                if (tmpDir != null) {
                    try {
                        for (File file : tmpDir.listFiles()) {
                            file.delete();
                        }
                        tmpDir.delete();
                    } catch (Exception e) {
                        CmLog.error(e);
                    }
                }
            }
            onDownloadFinish();
        }
        // Reached when the loop ends or breaks, so the dialog is dismissed in every outcome that
        // does not throw.
        dismissProgressDlg();
    }

    /**
     * Returns null when no temp directory could be made. Otherwise it returns a map that always
     * holds "tempDir", plus "filePath" on success, "errorMessage" on error, or neither on cancel.
     */
    public HashMap<String, Object> downloadExec(Context context, String downloadUrl) {
        File tempDir = null;

        tempDir = createTempDirectory(context); // file may be 'null'
        if (tempDir == null) {
            return null;
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("tempDir", tempDir);
        try {
            File downloadFile = new File(tempDir, DOWNLOAD_TEMP_FILE);
            // Progress goes to the dialog while one is shown, and otherwise to this object's
            // ILbDownloadUtilProgress methods.
            Map<String, Object> downloadedInfo = LbDownloadUtil.downloadWithProgressDialog(downloadUrl, downloadFile, (m_downloadProgressDlg != null) ? m_downloadProgressDlg : this);
            if (downloadedInfo == null) {
                // canceled
                CmLog.error("Download Cancel");
                return result;
            } else if ((Boolean)downloadedInfo.get("error")) {
                CmLog.error("Download Error. url=%s", downloadUrl);
                String _errorMessage = (String)downloadedInfo.get("errorMessage");
                // An empty string keeps the key present, so doDownload still sees the failure and
                // falls back to the generic failure message.
                if (_errorMessage == null) {
                    _errorMessage = "";
                }
                result.put("errorMessage", _errorMessage);
                return result;
            } else {
                result.put("filePath", downloadFile.getAbsolutePath());
                return result;
            }
        } catch (Exception ex) {
            CmLog.error(ex, String.format("Download Error. url=%s", downloadUrl));
            // getMessage() may return null, but the key is still added, so the caller treats this
            // as an error.
            result.put("errorMessage", ex.getMessage());
            return result;
        }
    }

    private static File createTempDirectory(Context context) {
        // tries to create temporary directory named "mazec_dic_dl%tmp". (%tmp means random number)
        // deletes the directory if an directory named "mazec_dic_dl%tmp" already exists,
        // and creates a new one.
        try {
            // createTempFile reserves a unique name, and the empty suffix keeps a ".tmp" ending
            // off it; that file is then replaced by a directory at the same path.
            File tempDir = File.createTempFile(DOWNLOAD_TEMP_DIR, "", LbDownloadUtil.getTemporaryDataDirectory(context));
            // deletes if the file exists.
            try {
                LbDownloadUtil.deleteDirOrFile(tempDir);
            } catch (Exception ex) {
                // A failed delete is ignored here, because mkdir() below then fails on the
                // existing file and null is returned.
                ;
            }
            // creates a new one.
            if (tempDir.mkdir()) {
                return tempDir;
            } else {
                CmLog.warn("cannot create temporary directory.");
                return null;
            }
        } catch (Exception ex) {
            CmLog.warn("failed to create temporary directory. : " + ex.toString());
            return null;
        }
    }

    @Override
    public void onPostExecute(Void v) {

        CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]onPostExecute");

        boolean enabledMsg = false;
        // A cancel shows no message even when m_isCompleteMsg is set.
        if (m_isCompleteMsg && !isCanceled()) {
            // ダウンロード完了メッセージを表示する
            if (isSuccess()) {
                String message = m_context.getResources().getString(RHelper.getResource("string.dic_download_completed_msg"));
                enabledMsg = true;
                // The listener is handed to showConfirmMsg instead of being called here.
                NtDownloadManagerForMazecDic.showConfirmMsg(m_context, message, m_isUpdate, m_listener);   // 完了メッセージ表示
            } else {
                enabledMsg = true;
                NtDownloadManagerForMazecDic.showConfirmMsg(m_context, getErrorMessage(), m_isUpdate, m_listener);
            }
        }

        // For example, a cancel sets only m_canceled, so with no earlier error the listener gets
        // onFinish(true); when m_isCompleteMsg is false it gets onFinish(isSuccess()) directly.
        if (!enabledMsg && m_listener != null) {
            m_listener.onFinish(isSuccess());
        }

    }

    private String getDownloadLabel(Context context, String lang) {
        // Joins the downloading text and the language's label with two spaces between them.
        return String.format("%s  %s", context.getResources().getString(RHelper.getResource("string.dic_downloading_msg")), LbInAppPurchaseUtils.getLangLabelFromMazecLocale(lang));
    }

    /**
     * When the cancel button exists, clicking it cancels the running download task with
     * interruption.
     */
    public void setCancelableTask(final LbDownloadUtil.LbDownloadTask task) {
        if (m_cancelBtn != null) {
            m_cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    task.cancel(true);
                }
            });
        }
    }

    public void setProgress(int contentLength, int incrementBy) {
        if (m_progressBar != null) {
            // The maximum is reset on every call and progress grows by the increment; for example,
            // two calls with (1000, 200) leave the bar at 400 of 1000.
            m_progressBar.setMax(contentLength);
            m_progressBar.incrementProgressBy(incrementBy);
        }
    }

    public void setProgressBarIndeterminate(boolean indeterminate) {
        if (m_progressBar != null) {
            m_progressBar.setIndeterminate(indeterminate);
        }
    }

    /**
     * Blocks the background thread until the dialog shows this language's label, the cancel button
     * and a determinate bar.
     */
    public void onDownloadStart(final Context context, final String lang) {
        // ダウンロード開始時の処理
        if (m_downloadProgressDlg != null) {
            try {
                CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        m_downloadProgressDlg.setDownloadLabel(getDownloadLabel(context, lang));
                        m_downloadProgressDlg.setCancelButtonVisibility(View.VISIBLE);     // キャンセルボタンを表示する
                        m_downloadProgressDlg.setProgressBarIndeterminate(false);
                    }
                });
            } catch (Exception ex) {
                CmLog.error(ex);
            }
        }
    }

    public void onDownloadFinish() {
        // ダウンロード終了時の処理
        if (m_downloadProgressDlg != null) {
            try {
                CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may no longer be showing, so it is only updated while it
                        // still is.
                        if (m_downloadProgressDlg.isShowing()) {
                            m_downloadProgressDlg.setCancelButtonVisibility(View.INVISIBLE);     // キャンセルボタンを非表示にする
                            m_downloadProgressDlg.setProgressBarIndeterminate(true);
                        }
                    }
                });

            } catch (Exception ex) {
                CmLog.error(ex);
            }
        }
    }

    public void dismissProgressDlg() {
        // ダウンロードの終了処理
        if (m_downloadProgressDlg != null) {
            try {
                CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // ダウンロード中ダイアログを消す
                        if (m_downloadProgressDlg.isShowing()) {
                            m_downloadProgressDlg.dismiss();
                        }
                        // Cleared on the UI thread so that later callbacks skip the dialog and
                        // downloadExec falls back to this object.
                        m_downloadProgressDlg = null;
                    }
                });
            } catch (Exception ex) {
                CmLog.error(ex);
            }
        }
    }

    public boolean isCanceled() {
        return m_canceled;
    }
}

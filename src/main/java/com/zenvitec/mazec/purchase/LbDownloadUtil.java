/*
 * Downloads a URL with OkHttp on an AsyncTask while the calling thread blocks until the task
 * finishes, then returns a map with the body bytes, headers, an error flag and a message.
 * doDownload stores the target file and progress callback in fields, starts the task and waits on
 * its own lock until m_completed is set. onPostExecute or onCancelled stores the result and calls
 * complatedNotify to release it. A static cookie manager is shared by every task, so cookies carry
 * over between downloads. Static helpers return the cache directory and delete files recursively.
 */
package com.zenvitec.mazec.purchase;

import android.content.Context;
import android.os.AsyncTask;

import com.zenvitec.mazec.purchase.util.CmLog;
import com.zenvitec.mazec.purchase.util.NtSysInfoManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * ファイルをダウンロードするのに使用する。
 */
public class LbDownloadUtil
{
	/**
	 * Shared by every task's JavaNetCookieJar, so cookies set by one response are sent on later
	 * requests.
	 */
	static CookieManager s_cookieStore = new CookieManager();
	static
	{
		s_cookieStore.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
	}

	public static Map<String, Object> downloadWithProgressDialog(String url, File outputFile, ILbDownloadUtilProgress dlg)
	{
		// A new instance per call keeps the result, lock and file fields separate between
		// downloads.
		return new LbDownloadUtil().doDownload(url, outputFile, dlg);
	}

	public static boolean checkContentType(MediaType contentType, String orchType)
	{
		Boolean ret = contentType.toString().toLowerCase().indexOf(orchType.toLowerCase()) != -1;

		return ret;
	}

	protected LbDownloadUtil()
	{
	}

	File m_outputFile;
	ILbDownloadUtilProgress m_progressDlg;

	/**
	 * Blocks until onPostExecute or onCancelled runs, which AsyncTask delivers on the main thread,
	 * so it must be called from another thread. Returns null when cancelled or when the wait
	 * throws.
	 */
	protected Map<String, Object> doDownload(String url, File outputFile, ILbDownloadUtilProgress dlg)
	{
		m_outputFile = outputFile;
		m_progressDlg = dlg;

		m_retMap = null;
		m_lockThread = this;
		try
		{
			LbDownloadTask dlgTask = new LbDownloadTask();
			if(dlg != null)
			{
				dlg.setCancelableTask(dlgTask);
			}

			NtSysInfoManager.executeAsyncTask(dlgTask, url);
			synchronized(m_lockThread)
			{
				// The task may have finished before this thread got here: wait only while it has not.
				while(!m_completed)
				{
					m_lockThread.wait();
				}
			}
		} catch (Exception e)
		{
			CmLog.error(e, "[LbDownloadUtil] doDownload Error.");
		}

		return m_retMap;
	}

	// ダウンロード完了まで doDownload を待機させるためのロック
	Object m_lockThread;
	Map<String, Object> m_retMap;
	boolean m_completed;
	/**
	 * Setting the flag under the lock keeps the waiter from missing it; notify wakes the single
	 * thread waiting in doDownload.
	 */
	protected void complatedNotify()
	{
		synchronized(m_lockThread)
		{
			m_completed = true;
			m_lockThread.notify();
			m_outputFile = null;
			m_progressDlg = null;
		}
	}

	public class LbDownloadTask extends AsyncTask<String, Void, Map<String, Object>>
	{
		OkHttpClient m_http = new OkHttpClient.Builder()
				.connectTimeout(LbConstants.TIMEOUT_INTERVAL, TimeUnit.MILLISECONDS)
				.readTimeout(LbConstants.TIMEOUT_INTERVAL, TimeUnit.MILLISECONDS).cookieJar(new JavaNetCookieJar(s_cookieStore))
				.build();
		Request m_request = null;
		int m_maxSize = 0;
		/**
		 * Size of the last chunk read, not a running total, so the callback receives increments.
		 */
		int m_downloadSizeDiff = 0;

		public void setUiDownloadProgress(ILbDownloadUtilProgress progress){
			m_progressDlg = progress;
		}

		/**
		 * Synchronized and nulls the client, so a second call does nothing. Because it runs after
		 * every request, a task makes only one request.
		 */
		void connectionAbort()
		{
			synchronized(this)
			{
				if(m_http != null)
				{
					m_http.dispatcher().executorService().shutdown();
					m_http = null;
					m_request = null;
				}
			}
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			if(m_progressDlg != null)
			{
				m_progressDlg.setProgress(m_maxSize, m_downloadSizeDiff);
			}
		}

		@Override
		protected Map<String, Object> doInBackground(String... params)
		{
			CmLog.debug("[LbDownloadTask]doInBackground");

			// Returning null here is followed by onCancelled, not onPostExecute.
			if (isCancelled())
			{
				CmLog.debug("[LbDownloadTask]doInBackground: cancelled.");
				return null;
			}

			byte[] buffer;
			Headers headers = null;
			// Stays true unless the whole body is copied, including for responses of 400 or above.
			Boolean finalError = true;
			String finalErrorMessage = null;
			Object finalResponse = null;

			InputStream inStream = null;
			OutputStream outStream = null;
			try
			{
				m_request = createMethod(params[0]);
				Response response = m_http.newCall(m_request).execute();

				headers  = response.headers();
				int statusCode = response.code();
				ResponseBody resEntity = response.body();

				// A JSON body is kept in memory and returned as contents instead of being written
				// to the file.
				if (m_outputFile != null && resEntity.contentType() != null && checkContentType(resEntity.contentType(), "application/json")) {
					m_outputFile = null;
				}

				if (m_outputFile != null) {
					// contentLength() is -1 when the length is unknown, and the cast keeps that.
					m_maxSize = (int)resEntity.contentLength();
					publishProgress();
				}

				// Status codes below 400 are read; for 400 or above the body is only closed,
				// leaving contents and errorMessage null.
				if (statusCode < 400) {

					buffer = new byte[1024];
					try {
						inStream = resEntity.byteStream();
						if (m_outputFile == null) {
							outStream = new ByteArrayOutputStream();
						} else {
							outStream = new FileOutputStream(m_outputFile);
						}

						int readSize;
						while ((readSize = inStream.read(buffer)) > 0) {
							outStream.write(buffer, 0, readSize);
							if (m_outputFile != null) {
								m_downloadSizeDiff = readSize;
								publishProgress();
							}
						}
						// Request成功時処理
						finalError = false;

						// When writing to a file, contents stays null.
						if (m_outputFile == null) {
							ByteArrayOutputStream baos = (ByteArrayOutputStream)outStream;
							finalResponse = baos.toByteArray();
						}
					} catch (Exception e) {
						CmLog.error(e, "[DownloadTask] Request FAILED!!");
						// Request失敗時処理
						finalErrorMessage = e.getMessage();
					}
				} else {
					resEntity.close();
				}

			}catch (IOException e) {
				CmLog.error(e, "[DownloadTask] Request FAILED!!");
				// Request失敗時処理
				finalErrorMessage = e.getMessage();
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						//OK
					}
				}
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						//OK
					}
				}

				// HttpClientオブジェクトを開放
				connectionAbort();
			}

			// Keys read by callers: contents (byte[] or null), headers, error (Boolean) and
			// errorMessage.
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("contents", finalResponse);
			result.put("headers", headers);
			result.put("error", finalError);
			result.put("errorMessage", finalErrorMessage);

			return result;
		}

		protected Request createMethod(String url)
		{
			return new Request.Builder().url(url).get().build();
		}

		@Override
		protected void onPostExecute(Map<String, Object> result)
		{
			CmLog.debug("[LbDownloadTask]onPostExecute");

			// A cancelled task reports null, the same as onCancelled.
			if (isCancelled())
			{
				m_retMap = null;
			}
			else
			{
				m_retMap = result;
			}

			complatedNotify();
		}

		@Override
		protected void onCancelled()
		{
			CmLog.debug("[LbDownloadTask]onCancelled");

			m_retMap = null;
			complatedNotify();
		}
	}

	public interface ILbDownloadUtilProgress
	{
		public void setProgress(int max, int progress);
		public void setCancelableTask(LbDownloadTask task);
		public void setProgressBarIndeterminate(boolean flag);
	}

	public static File getTemporaryDataDirectory(Context context)
	{
		return context.getCacheDir();
	}

	// サブディレクトリを含めて，指定されたフォルダ（ファイル）を削除する。
	public static boolean deleteDirOrFile(File fileOrDirectory)
	{
		if (!fileOrDirectory.exists()) {
			return true;
		}
		if (fileOrDirectory.isDirectory())
		{
			for (String child : fileOrDirectory.list())
			{
				if (!LbDownloadUtil.deleteDirOrFile(new File(fileOrDirectory, child)))
				{
					return false;
				}
			}
		}

		return fileOrDirectory.delete();
	}

	/**
	 * Same as the one-argument form with the path built from parent and child.
	 */
	public static boolean deleteDirOrFile(File parent, String child)
	{
		return LbDownloadUtil.deleteDirOrFile(new File(parent, child));
	}
}

/*
 * A full-screen, transparent progress dialog fragment that a download task updates through
 * ILbDownloadUtilProgress. Values set before the dialog exists (maximum, downloaded amount,
 * indeterminate mode, label and cancel-button visibility) are kept in fields and applied when
 * onCreateDialog builds the views. Later setters update both the field and any existing view. The
 * cancel button cancels the registered task on the UI thread.
 */
package com.zenvitec.mazec.purchase.util;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.LbDownloadUtil;


/**
 * ダウンロード中にクルクルまたはプログレス表示させるダイアログ表示用フラグメント。
 *
 */
public class UiDownloadProgress
	extends		DialogFragment
	implements	LbDownloadUtil.ILbDownloadUtilProgress
{

	/**
	 * Set through setCancelableTask; onCreateDialog registers this fragment back with the task.
	 */
	LbDownloadUtil.LbDownloadTask m_task		= null;

	int						m_cancelButtonVisibility	= View.VISIBLE;
	boolean					m_indeterminate				= false;
	int						m_maxSize					= 0;
	/**
	 * Running total of the deltas passed to setProgress, used to restore the bar when it is
	 * rebuilt.
	 */
	int						m_downloadSize				= 0;
	Dialog					m_dlg						;
	ProgressBar				m_progressBar				;
	TextView				m_cancelButton				;
	TextView				m_dlLabel					;
	String					m_downloadLabel				= null;



	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg;
		setRetainInstance(true);


		// キー操作を無効にする
		dlg = new Dialog(getActivity()) {
	 		// Returning true consumes every key, including Back, so a key press cannot close the
	 		// dialog.
	 		@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
	 			return true;
	 		}
	 		@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
	 			return true;
	 		}
		};
		m_dlg=dlg;
		
		Window window = dlg.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		
		// Must come before setContentView below, or Android rejects the feature request.
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCancelable(false);
		dlg.setContentView(getActivity().getLayoutInflater().inflate(RHelper.getResource("layout.dialog_download_progress_mazec"), null));
		dlg.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		m_progressBar = (ProgressBar)dlg.findViewById(RHelper.getResource("id.progressBar"));
		m_progressBar.setIndeterminate( m_indeterminate);
		if( !m_indeterminate){
			m_progressBar.setMax(m_maxSize);
			// A new bar starts at zero, so adding the stored total restores progress. After
			// setProgress(1000, 200) twice, the rebuilt bar shows 400 of 1000.
			m_progressBar.incrementProgressBy(m_downloadSize);
		}

		m_cancelButton = (TextView)dlg.findViewById(RHelper.getResource("id.progressCancelButton"));
		m_cancelButton.setVisibility(m_cancelButtonVisibility);
		m_cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		 		if (m_task != null) {
		 			try {
		 				CmTaskManager.getInstance().runOnUIThread( new Runnable() {
		 					@Override
		 					public void run() {
		 						m_task.cancel(true);
		 					}
		 				});
		 			}catch( Exception e ){
		 				// A failure to post the cancel is only logged, and the task keeps running.
		 				CmLog.error(e);
		 			}
		 		}
		 	}
		});

		if( m_task != null ){
			// Registers this fragment with the task each time the dialog is built.
			m_task.setUiDownloadProgress(this);
		}
		
		m_dlLabel = (TextView)dlg.findViewById(RHelper.getResource("id.progressText"));
		if( m_downloadLabel != null ){
			m_dlLabel.setText(m_downloadLabel);
		}

		m_dlg.show();
	 	return dlg;
	 }

	 //ボタンの表示変更
 	public void setCancelButtonVisibility( int VISIBILITY) {
 		m_cancelButtonVisibility = VISIBILITY;
 		// Before the dialog exists only the field changes, and onCreateDialog applies it later.
 		if( m_cancelButton != null ){
 			m_cancelButton.setVisibility(m_cancelButtonVisibility);
 		}
 	}


 	@Override
 	public void onDestroyView() {
 		if ((getDialog() != null) && getRetainInstance()) {
 				getDialog().setDismissMessage(null);
 			}
 		super.onDestroyView();
 	}



 	@Override
 	public void setCancelableTask(LbDownloadUtil.LbDownloadTask task) {
 		m_task = task;
 	}


 	@Override
 	public void setProgress( int maxSize, int downloadSize) {
 		// maxSize is absolute, but downloadSize is a delta added both to the running total and to
 		// the bar.
 		if( m_maxSize != maxSize ){
 			m_maxSize = maxSize;
 		 	if( m_progressBar != null){
 		 		m_progressBar.setMax(m_maxSize);
 		 	}
 		}
 		m_downloadSize += downloadSize;
 		if( m_progressBar != null){
 			m_progressBar.incrementProgressBy(downloadSize);
 		}
 	}

 	@Override
 	public void setProgressBarIndeterminate(boolean indeterminate) {
 		m_indeterminate = indeterminate;
 		if( m_progressBar != null){
 			m_progressBar.setIndeterminate(m_indeterminate);
 		}
 	}
 	
 	public void setDownloadLabel( String label) {
 		m_downloadLabel = label;
 		if( m_dlLabel != null){
 			m_dlLabel.setText(label);
 		}
 	}
 	
 	public boolean isShowing() {
 		// True only after onCreateDialog has built the dialog and while that dialog is on screen.
 		if( m_dlg!=null && m_dlg.isShowing() ){
 			return true;
 		}else{
 			return false;
 		}
} }

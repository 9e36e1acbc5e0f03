/*
 * Dialog preference that edits the auto-scroll wait in milliseconds with a SeekBar whose progress
 * is the millisecond value itself, from 0 to 1000. The value is read when the dialog binds, with
 * MazecPreferences.autoScrollDelay as the fallback when nothing is persisted. It is updated from
 * user drags and written back, rounded to 100 ms, only when the dialog is accepted.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.RHelper;

/**
 *　自動スクロールの待ち時間を設定するプリファレンス
 * 
 * OnBindDialogView でダイアログが開かれた時に設定値を取得して
 * ダイアログ表示にしています。
 * 内部データはintのミリ秒単位で蓄積していますが、表示は秒単位で表示しています。
 *
 */
public class AutoScrollSeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Upper bound of the bar in milliseconds, so the longest wait is 1.0 s.
     */
    private final int mMax = 1000;
    private SeekBar mSeekBar;
    private int  mCurVal = 600;
    private TextView mCurValText;

    public AutoScrollSeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(RHelper.getResource("layout.auto_scroll_seekbar_pref_dialog"));
        initDialog(context, attrs);

    }

    public AutoScrollSeekBarDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(RHelper.getResource("layout.auto_scroll_seekbar_pref_dialog"));
        initDialog(context, attrs);
    }

    private void initDialog(Context context, AttributeSet attrs) {
    	
    }
    
    @Override
    protected void onBindDialogView(View view) {
        
        MazecPreferences mazecPreferences = new MazecPreferences();
        this.mCurVal = mazecPreferences.autoScrollDelay; 
        this.mCurVal = getPersistedInt(this.mCurVal);
        
        this.mCurValText = (TextView)view.findViewById(RHelper.getResource("id.tv_curval"));
        // Shown in seconds to one decimal: 600 ms gives round(6.0) = 6, and 6/10 = 0.6, shown as
        // "0.6".
        String text = String.format("%.1f", (Float)(Math.round(this.mCurVal/100.0f) / 10.0f));
        this.mCurValText.setText(text);
        
        this.mSeekBar = (SeekBar)view.findViewById(RHelper.getResource("id.seekbar"));
        this.mSeekBar.setOnSeekBarChangeListener(this);
        this.mSeekBar.setMax(mMax);
        this.mSeekBar.setProgress(this.mCurVal);
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
           // Math.round rounds halves up, so 650 becomes round(6.5) = 7 and is stored as 700,
           // matching the 0.7 the label showed.
           persistInt(Math.round(this.mCurVal/100.0f) * 100);
       }
        
        super.onDialogClosed(positiveResult);
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (fromUser) {
        // mCurVal holds the raw progress; rounding happens only for display and when saving.
        this.mCurVal = progress;
        final String text = String.format("%.1f", (Float)(Math.round(progress/100.0f) / 10.0f));
        this.mCurValText.setText(text);
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      ;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      ;
    }
}

/*
 * Dialog preference that edits the auto-commit delay in milliseconds with a SeekBar.
 * onBindDialogView reads the persisted value, falling back to MazecPreferences.autoCommitDelay. It
 * shifts the value down by 200 so the 200 to 2000 ms range fits the bar's 0 to 1800 progress, and
 * shows it in seconds. onProgressChanged updates mCurVal and the label while the user drags.
 * onDialogClosed shifts the value back, rounds it to 100 ms, and persists it only on a positive
 * result.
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
 *　ストローク自動コミットを設定するプリファレンス
 * @see com.zenvitec.mazec.ui.AutoScrollSeekBarDialogPreference
 */
public class AutoCommitStrokeSeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Seek bar maximum; with the 200 offset, the top position stands for 2000 ms.
     */
    private final int mMax = 1800;
    private SeekBar mSeekBar;
    private int  mCurVal = 800;
    private TextView mCurValText;

    public AutoCommitStrokeSeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(RHelper.getResource("layout.auto_commit_stroke_seekbar_pref_dialog"));
        initDialog(context, attrs);
    }
    
    public AutoCommitStrokeSeekBarDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(RHelper.getResource("layout.auto_commit_stroke_seekbar_pref_dialog"));
        initDialog(context, attrs);
    }

    private void initDialog(Context context, AttributeSet attrs) {
    }

    @Override
    protected void onBindDialogView(View view) {
        
        MazecPreferences mazecPreferences = new MazecPreferences();
        this.mCurVal = mazecPreferences.autoCommitDelay; 
        this.mCurVal = getPersistedInt(this.mCurVal);
        this.mCurVal -= 200; // 200～2000の範囲を0～1800の範囲表現にするためマイナス200
        
        this.mCurValText = (TextView)view.findViewById(RHelper.getResource("id.tv_curval"));
        // Rounds to tenths of a second: a stored 800 gives mCurVal 600, then 800/100 = 8, and 8/10
        // = 0.8, shown as "0.8".
        String text = String.format("%.1f", (Float)(Math.round((this.mCurVal+200)/100.0f) / 10.0f));
        this.mCurValText.setText(text);
        
        this.mSeekBar = (SeekBar)view.findViewById(RHelper.getResource("id.seekbar"));
        this.mSeekBar.setOnSeekBarChangeListener(this);
        this.mSeekBar.setMax(mMax);
        this.mSeekBar.setProgress(this.mCurVal);
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
        	
           // Example: progress 1234 becomes 1434 ms, 14.34 rounds to 14, so 1400 is stored.
           persistInt(Math.round((this.mCurVal+200)/100.0f) * 100);
       }
        
        super.onDialogClosed(positiveResult);
    }
    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags update mCurVal; the setProgress call in onBindDialogView has fromUser
		// false and leaves the already shifted value in place.
		if (fromUser) {
			this.mCurVal = progress; // 0～1800の範囲表現
			String text = String.format("%.1f", (Float)(Math.round((progress+200)/100.0f) / 10.0f)); // 200～2000の範囲表現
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

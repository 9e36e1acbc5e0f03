/*
 * Lets the user pick a word spacing coefficient from 0.1 to 1.0 in steps of 0.1 with a seek bar in
 * a dialog. When the dialog view is bound, the stored float is read and turned into a 0–90
 * progress. Dragging the bar updates that progress and the label. The coefficient is written back,
 * rounded to one decimal, only when the dialog closes with the positive button.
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

public class WordspacingCoefSeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    // 変数
    final private int mMax = 90;
     // 範囲は10-100, 編集時は0-90で扱い表示・保存時に+10する(mMax==90)
    private int mCurVal = 10; // 上記で+10されるので、編集時は内部的に0始まりで考える
    /**
     * Both views are looked up again on every bind. The label must be set before the listener is
     * attached, because onProgressChanged writes to it.
     */
    private TextView mCurValText;
    private SeekBar mSeekBar;

    public WordspacingCoefSeekBarDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setDialogLayoutResource(RHelper.getResource("layout.wordspacing_coef_seekbar_pref_dialog"));
        initDialog(context, attrs);
    }
    public WordspacingCoefSeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(RHelper.getResource("layout.wordspacing_coef_seekbar_pref_dialog"));
        initDialog(context, attrs);
    }

    @Override
    protected void onBindDialogView(View v) {
        // 保存値のロードはここで行う。
        // View取得は View.findViewById()を使う。
        float coef = getPersistedFloat(new MazecPreferences().wordspacingCoef);
        // The cast truncates rather than rounds. For example, a stored 0.5 gives 50, and the next
        // line turns that into progress 40.
        mCurVal = (int)(coef * 100f);
        mCurVal -= 10;  // 値の範囲が10～100なので10減らして0～90にする

        // UI更新
        mCurValText = (TextView)v.findViewById(RHelper.getResource("id.tv_curval"));
        // This uses the same rounding as the save path. Progress 40 gives (40 + 10) / 10 = 5,
        // which is shown as "0.5".
        mCurValText.setText(String.format("%.1f", Math.round((mCurVal + 10) / 10f) / 10f));
        mSeekBar = (SeekBar)v.findViewById(RHelper.getResource("id.seekbar"));
        mSeekBar.setOnSeekBarChangeListener(this);
        // The maximum is set before the progress, so the loaded value is applied against the 0–90
        // range.
        mSeekBar.setMax(mMax);
        mSeekBar.setProgress(mCurVal);
    }

    private void initDialog(Context context, AttributeSet attrs)
    {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancelling discards the dragged value. The next bind reloads the persisted float, so the
        // edit is lost.
        if (positiveResult) {
            // 保存
            persistFloat(Math.round((mCurVal + 10) / 10f) / 10f);
        }
        super.onDialogClosed(positiveResult);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // The setProgress call during binding does not count as a user change, so mCurVal keeps
        // the value loaded from storage.
        if (fromUser) {
            mCurVal = progress;

            String str = String.format("%.1f", Math.round((progress + 10) / 10f) / 10f);
            mCurValText.setText(str);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}

/*
 * Holds the input method's settings as public fields, fills them from SharedPreferences in load
 * and writes them back in save. Per-dictionary filter numbers are kept in a map that getFilters
 * parses from, and putFilters writes to, one comma-separated string of name:number pairs. Several
 * defaults depend on the build's vendor and device type. Because load falls back to the current
 * field values, loading into a fresh instance gives those defaults for absent keys. load and save
 * gate some keys on device type, vendor or demo mode, and the gates differ between the two.
 */
package com.zenvitec.mazec;

import android.content.SharedPreferences;
import android.util.Log;

import com.zenvitec.mazec.stroke.StrokeConstants;

import java.util.HashMap;
import java.util.Map;

public class MazecPreferences {
    /**
     * Maps a dictionary name to its filter number. Each load replaces the whole map, and save
     * writes it as a single string.
     */
    private Map<String,Integer> filters = new HashMap<String,Integer>();

    // default values
    public int lineWidthType                = 0;
    public int lineColor                    = StrokeConstants.DEFAULT_STROKE_COLOR;
    public boolean autoScrollEnabled        = true;
    public int autoScrollDelay              = 600;
    public boolean fullscreenEnabled        = false;
    public boolean autoCommitEnabled        = false;
    public int autoCommitDelay              = 1000;
    public int autoScrollAreaWidth          = 26;
    public float wordspacingCoef            = 0.4f;     // 文字サイズに対する切れ間(スペースキー)の割合
    public int inputMode                    = MazecIms.INPUT_MODE_TEXT;
    public int inputModeInReedit            = MazecIms.INPUT_MODE_TEXT;
    public int useButtonType                = 1;
    public String inputLang                 = null;     // null の場合はデフォルト言語 (MazecConfig.DEFAULT_LANG)
    public int mazecHeightRank              = MazecIms.DEFAULT_MAZEC_HEIGHT_RANK;
    public boolean dispFilterList           = false;    //  フィルター辞書リストを表示
    public boolean dispColorList            = false;    //  色選択リストを表示
    public boolean dispWidthList            = false;    //  線幅リストを表示
    /**
     * Build-dependent defaults: the same absent key yields different values on different builds.
     */
    public boolean isHigherHwPanel          = (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG);  //  手書きパネルの縦幅を変更
    public boolean isBaselineUp             = false;    //  ジェスチャーキーボード：ローマ字専用キーのベースライン
    public boolean showCnvCandidates        = (BuildOption.DeviceType.TABLET == BuildOption.DEVICE_TYPE);   //  パレットにスクリプト文字候補を表示
    public boolean showAdvertisement        = true;     //  広告を表示する
    public String  mazecSettingPassword     = "";       //  マゼック設定画面のパスワード
    public boolean isAutoLearningEnabled    = true;     //  Mazec内での自動学習を行う(手書き・変換学習)
    public boolean isPrevNextKeysEnabled    = false;    //  文頭および文末にて、カーソルを前後の文章の終わりまでに拡張
    public boolean learnConversionEnabled   = true;     //  変換時の学習の許可
    public boolean learnRecognitionEnabled  = true;     //  手書き読み取り時の学習の許可

    public void load(SharedPreferences prefs)
    {
        load(prefs, false);
    }

    /**
     * Each read but the input mode's falls back to the field's current value, so keys that are
     * absent keep what was already loaded; an unsaved input mode is text mode, not a mode an editor
     * forced. Some keys are read under wider conditions than save writes them, so a value
     * loaded in demo mode is not persisted by save.
     */
    public void load(SharedPreferences prefs, boolean isDemoMode) {
        inputMode = prefs.getInt("input_mode", MazecIms.INPUT_MODE_TEXT);

        filters = getFilters(prefs);
        lineWidthType = prefs.getInt("selected_lwt", lineWidthType);
        lineColor = prefs.getInt("selected_color", lineColor);

        autoScrollEnabled = prefs.getBoolean("auto_scroll_enabled", autoScrollEnabled);
        autoScrollDelay = prefs.getInt("auto_scroll_delay", autoScrollDelay);
        fullscreenEnabled = prefs.getBoolean("fullscreen_enabled", fullscreenEnabled);
        autoCommitEnabled = prefs.getBoolean("auto_commit_enabled", autoCommitEnabled);
        autoCommitDelay = prefs.getInt("auto_commit_delay", autoCommitDelay);
        wordspacingCoef = prefs.getFloat("wordspacing_coef", wordspacingCoef);
        // Stored as a string, so a stored value that is not a decimal integer makes parseInt throw
        // NumberFormatException out of load, after the earlier fields have already been updated.
        autoScrollAreaWidth = Integer.parseInt(prefs.getString("auto_scroll_area_width", Integer
                .toString(autoScrollAreaWidth)));

        // Always forced to 1 whatever is stored, and save does not write it.
        useButtonType = 1;

        showCnvCandidates = prefs.getBoolean("show_cnv_candidates", showCnvCandidates);
        inputLang = prefs.getString("input_language", inputLang);
        // With the initial null field and no stored key, getString returns null, so the default
        // language is used and a later save writes it out.
        if (inputLang == null) {
            inputLang = MazecConfig.DEFAULT_LANG;
        }
        // Unlike the other keys, the fallback here is the fixed default rank, not the current field
        // value.
        mazecHeightRank     = Integer.parseInt(prefs.getString("mazec_height_rank", Integer.toString(MazecIms.DEFAULT_MAZEC_HEIGHT_RANK)));
        learnConversionEnabled      = prefs.getBoolean("learn_conversion_enabled", learnConversionEnabled);
        learnRecognitionEnabled     = prefs.getBoolean("learn_recognition_enabled", learnRecognitionEnabled);

        // タブレットまたはデモモードの場合は下記も読み込み
        if ( BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET || isDemoMode ) {
            dispFilterList      = prefs.getBoolean("is_disp_filter_list", dispFilterList);
            dispColorList       = prefs.getBoolean("is_disp_color_list", dispColorList);
            dispWidthList       = prefs.getBoolean("is_disp_width_list", dispWidthList);
            isHigherHwPanel     = prefs.getBoolean("is_higher_hw_panel", isHigherHwPanel);
            isBaselineUp        = prefs.getBoolean("is_baseline_up", isBaselineUp);
        }
        // These three keys are read only in demo mode, and save writes none of them.
        if (isDemoMode) {
            mazecSettingPassword    = prefs.getString("mazec_setting_password", mazecSettingPassword);
            isAutoLearningEnabled   = prefs.getBoolean("is_auto_learning_enabled", isAutoLearningEnabled);
            isPrevNextKeysEnabled   = prefs.getBoolean("is_prev_next_keys_enabled", isPrevNextKeysEnabled);
        }

        // 広告の設定
        if ( isDemoMode
                || BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG ) {
        	showAdvertisement = prefs.getBoolean("is_show_advertisement", showAdvertisement);
        }
    }

    /**
     * An absent dictionary gives 0, so callers cannot tell it apart from a stored 0.
     */
    public int getFilter(String dictname) {
        if(!filters.containsKey(dictname))
            return 0;

        return filters.get(dictname);
    }

    /**
     * Changes only the in-memory map. Nothing is stored until save, and a load before that
     * replaces the map and drops the change.
     */
    public void setFilter(String dictname, int num_filter) {
        filters.put(dictname, num_filter);
    }

    /**
     * An absent key gives an empty map. Each comma-separated piece must split into exactly two
     * parts on ':'. For "a:3,b:x,c,d:1:2" the result is a→3; b is logged and skipped, and c and d
     * are skipped silently. A repeated name keeps its last number.
     */
    static protected Map<String,Integer> getFilters(SharedPreferences prefs) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        String preference_string = null;

        preference_string = prefs.getString("selected_filters", null);

        if (preference_string == null)
            return map;

        String[] filter_strings = preference_string.split(",");
        for(int k =0; k<filter_strings.length; k++) {
            String filter_string = filter_strings[k];
            String[] filters = filter_string.split(":");
            if (filters.length != 2)
                continue;
            try {
                map.put(filters[0], Integer.valueOf(filters[1]));
            } catch (NumberFormatException e) {
                Log.e("Mazec", String.format("Failed to parse filter preference %s %s", preference_string, e.getMessage()));
            }
        }

        return map;
    }

    /**
     * Pairs are written in HashMap iteration order. An empty map removes the key, so getFilters
     * then returns an empty map. This method commits through its own editor, separate from the one
     * save uses.
     */
    static protected void putFilters(Map<String,Integer> filters, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        StringBuilder buff = new StringBuilder();

        for(String key : filters.keySet()) {
            Integer value = filters.get(key);

            if (buff.length() > 0)
                buff.append(",");

            buff.append(key);
            buff.append(":");
            buff.append(String.valueOf(value));
        }

        if (buff.length() > 0) {
            editor.putString("selected_filters", buff.toString());
        } else {
            editor.remove("selected_filters");
        }

        editor.commit();
        return;
    }

    public void save(SharedPreferences prefs) {
        putFilters(filters, prefs);

        // putFilters has already committed the filters; the remaining keys go through a second
        // editor and a separate commit, so the two are not written as one unit.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("input_mode", inputMode);
        editor.putInt("selected_lwt", lineWidthType);
        editor.putInt("selected_color", lineColor);
        editor.putBoolean("auto_scroll_enabled", autoScrollEnabled);
        editor.putInt("auto_scroll_delay", autoScrollDelay);
        editor.putBoolean("fullscreen_enabled", fullscreenEnabled);
        editor.putBoolean("auto_commit_enabled", autoCommitEnabled);
        editor.putInt("auto_commit_delay", autoCommitDelay);
        editor.putFloat("wordspacing_coef", wordspacingCoef);

        // Stored as strings because load reads these two keys with getString and parseInt.
        editor.putString("auto_scroll_area_width", Integer.toString(autoScrollAreaWidth));
        editor.putBoolean("show_cnv_candidates", showCnvCandidates);
        editor.putString("input_language", inputLang);
        editor.putString("mazec_height_rank", Integer.toString(mazecHeightRank));
        editor.putBoolean("learn_conversion_enabled", learnConversionEnabled);
        editor.putBoolean("learn_recognition_enabled", learnRecognitionEnabled);

        // タブレットの場合のみ出力
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            editor.putBoolean("is_disp_filter_list", dispFilterList);
            editor.putBoolean("is_disp_color_list", dispColorList);
            editor.putBoolean("is_disp_width_list", dispWidthList);
            editor.putBoolean("is_higher_hw_panel", isHigherHwPanel);
            editor.putBoolean("is_baseline_up", isBaselineUp);
        }

        // 広告の設定/サマスンのみ出力
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
        	editor.putBoolean("is_show_advertisement", showAdvertisement);
        }

        editor.commit();

        return;
    }
}

/*
 * Copies preferences and per-locale user dictionaries from one Android context into another on a
 * background thread, reporting progress to a listener. start() launches at most one worker thread,
 * and run() imports preferences first, then the dictionaries, bracketed by IMPORT_START and
 * IMPORT_FINISHED. For each locale, a read-only source database and a target ConvertEngine are
 * opened, user words and then learned words are copied across, and both are released. Every status
 * is posted through a Handler bound to the constructing thread's Looper, so that thread needs one
 * and the listener runs there, not on the worker.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataImporter implements Runnable {

    /**
     * Preferences and dictionary files are read through the first context and written through the
     * second.
     */
    Context mContextImportFrom, mContextImportTo;

    /**
     * Guarded by this object's monitor: it is non-null while an import runs, so start() cannot
     * launch a second worker, and run() clears it at the end so a later start() can run another
     * import.
     */
    Thread mThread;
    Handler mListenerHandler;
    StatusListener mStatusListener;

    /**
     * The status is one of the IMPORT_* codes and the error is 0 on success or a negative ERROR_*
     * code.
     */
    public interface StatusListener {
        void statusChanged(int status, int error);
    }

    public DataImporter(Context contextFrom, Context contextTo, StatusListener statusListener) {
        mContextImportFrom = contextFrom;
        mContextImportTo = contextTo;
        mStatusListener = statusListener;
        mListenerHandler = new Handler(Looper.myLooper());
    }

    public void start() {
        synchronized (this) {
            if (mThread == null) {
                mThread = new Thread(this);
                mThread.start();
            }
        }
    }

    @Override
    public void run() {
        // Each step catches its own Exceptions and reports them in its own finished status, so a
        // failed step does not stop the next one and IMPORT_FINISHED always carries error 0.
        notiryStatusChanged(IMPORT_START);
        imoprtPreference();
        importUserDictionary();
        notiryStatusChanged(IMPORT_FINISHED);

        synchronized (this) {
            mThread = null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  import preferences
    //

    public static final int IMPORT_START = 0;
    /**
     * Each START/FINISHED pair differs by one; the 2xx word-level statuses fire inside the 20/21
     * dictionary step, once for each locale that has both a source file and a target converter.
     */
    public static final int IMPORT_PREFERENCE_START = 10;
    public static final int IMPORT_PREFERENCE_FINISHED = 11;
    public static final int IMPORT_USER_DICTS_START = 20;
    public static final int IMPORT_USER_DICTS_FINISHED = 21;
    public static final int IMPORT_USER_WORDS_START = 200;
    public static final int IMPORT_USER_WORDS_FINISHED = 201;
    public static final int IMPORT_LEARN_WORDS_START = 210;
    public static final int IMPORT_LEARN_WORDS_FINISHED = 211;
    public static final int IMPORT_FINISHED = 1000;

    /**
     * Most errors are the negation of the finished status they travel with; -202 marks a user-word
     * import cut short by the target's size limit.
     */
    public static final int ERROR_IMPORT_PREFERENCE_FAILED = -11;
    public static final int ERROR_IMPORT_USER_DICTS_FAILED = -21;
    public static final int ERROR_IMPORT_USER_WORDS_FAILED = -201;
    public static final int ERROR_IMPORT_USER_WORDS_PARTIALLY = -202;
    public static final int ERROR_IMPORT_LEARN_WORDS_FAILED = -211;

    private void imoprtPreference() {
        notiryStatusChanged(IMPORT_PREFERENCE_START);
        int error = 0;
        try {
            // Values are loaded from the source's default shared preferences and saved into the
            // target's; any exception is reported only as error -11 in IMPORT_PREFERENCE_FINISHED.
            MazecPreferences prefsFrom = new MazecPreferences();
            prefsFrom.load(PreferenceManager.getDefaultSharedPreferences(mContextImportFrom));
            prefsFrom.save(PreferenceManager.getDefaultSharedPreferences(mContextImportTo));
        } catch (Exception e) {
            error = ERROR_IMPORT_PREFERENCE_FAILED;
        }
        notiryStatusChanged(IMPORT_PREFERENCE_FINISHED, error);
    }

    private void importUserDictionary() {
        notiryStatusChanged(IMPORT_USER_DICTS_START);
        String[] importingLocales = new String[] {
                "ja_JP",
                "en_US",
        };
        // Not reset between locales, so one failing locale still yields -21 in the final status,
        // while the locales after it are processed anyway.
        int error = 0;
        for (String oneLocale : importingLocales) {
            SQLiteDatabase dbFrom = null;
            try {
                dbFrom = getFromUserDictionaryDB(oneLocale);
                // A missing source file or a null converter skips the locale silently, without
                // setting an error.
                if (dbFrom == null)
                    continue;

                ConvertEngine targetConverter = getToConverter(oneLocale);
                if (targetConverter == null)
                    continue;

                // The inner finally destroys the converter even if a word import throws, and the
                // outer finally closes the database in either case.
                try {
                    importUserWords(dbFrom, targetConverter);
                    importLearnWords(dbFrom, targetConverter);
                } finally {
                    targetConverter.destroy();
                }
            } catch (Exception e) {
                // Word-level failures are caught inside the two import methods, so only exceptions
                // from opening the database, creating or destroying the converter reach here.
                error = ERROR_IMPORT_USER_DICTS_FAILED;
            } finally {
                if (dbFrom != null) dbFrom.close();
            }
        }
        notiryStatusChanged(IMPORT_USER_DICTS_FINISHED, error);
    }

    private SQLiteDatabase getFromUserDictionaryDB(String locale) {
        File dicFileFrom = MazecConfig.getConvertUserDictionary(mContextImportFrom, locale);
        if (!dicFileFrom.exists())
            return null;
        // Opened read-only, and NO_LOCALIZED_COLLATORS skips setting up localized collators.
        return SQLiteDatabase.openDatabase(dicFileFrom.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    private ConvertEngine getToConverter(String locale) {
        ConvertEngine targetConverter = ConvertEngine.createConverter(mContextImportTo, locale);
        return targetConverter;
    }

    private void importUserWords(SQLiteDatabase dbFrom, ConvertEngine targetConverter) {
        notiryStatusChanged(IMPORT_USER_WORDS_START);
        int error = 0;
        SQLiteCursor cursor = null;
        try {
            // add user words that do not already exist in the target
            String sql = "select distinct candidate, stroke from dic where type=0 order by rowid desc";
            // Newest rows come first, so when the target is short of room, the truncation below
            // keeps the most recently added source words.
            cursor = (SQLiteCursor) dbFrom.rawQuery(sql, null);
            int count = cursor.getCount();
            if (count > 0) {
                List<MmjiWord> words = new ArrayList<MmjiWord>();
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    words.add(new MmjiWord(cursor.getString(0), cursor.getString(1)));
                    cursor.moveToNext();
                }

                MmjiWord[] targetWords = targetConverter.userWords();
                final int MAX_USER_WORDS = 2000;
                // Free slots left in the target, e.g. 1,950 existing words leave 50. If 120 words
                // survive the filter, only the first 50 are added and -202 is reported. A negative
                // count makes subList throw, which the catch reports as -201.
                int row_count = MAX_USER_WORDS - targetWords.length;

                // exclude existing words from the source
                Map<String, List<String>> targetWordsMap = new HashMap<String, List<String>>();
                for (MmjiWord oneWord : targetWords) {
                    List<String> oneCandidates = targetWordsMap.get(oneWord.getReading());
                    if (oneCandidates == null) {
                        oneCandidates = new ArrayList<String>();
                        targetWordsMap.put(oneWord.getReading(), oneCandidates);
                    }
                    oneCandidates.add(oneWord.getCandidate());
                }
                List<MmjiWord> fixedWords = new ArrayList<MmjiWord>();
                // A source word is dropped only when its exact reading and candidate pair already
                // exists in the target; the same reading with a new candidate is still imported.
                for (MmjiWord oneWord : words) {
                    List<String> oneCandidates = targetWordsMap.get(oneWord.getReading());
                    if (oneCandidates != null) {
                        if (oneCandidates.contains(oneWord.getCandidate()))
                            continue;
                    }
                    fixedWords.add(oneWord);
                }

                if (fixedWords.size() > 0) {
                    if (row_count < fixedWords.size()) {
                        fixedWords = fixedWords.subList(0, row_count);
                        error = ERROR_IMPORT_USER_WORDS_PARTIALLY;
                    }
                    // A false result overrides -202 with -201.
                    if (!targetConverter.addUserWords(fixedWords))
                        error = ERROR_IMPORT_USER_WORDS_FAILED;
                }
            }
        } catch (Exception e) {
            error = ERROR_IMPORT_USER_WORDS_FAILED;
        } finally {
            if (cursor != null) cursor.close();
            // Posted from finally, so IMPORT_USER_WORDS_FINISHED is sent even after an exception.
            notiryStatusChanged(IMPORT_USER_WORDS_FINISHED, error);
        }
    }

    private void importLearnWords(SQLiteDatabase dbFrom, ConvertEngine targetConverter) {
        notiryStatusChanged(IMPORT_LEARN_WORDS_START);
        int error = 0;
        // Created for this pass, shared by every commit and disposed in finally.
        RACConfig rac = new RACConfig();
        SQLiteCursor cursor = null;
        try {
            // replay the learned words into the target in their original order
            String sql = "select distinct candidate, stroke, posLeft, posRight, prevCandidate, prevStroke, prevPosLeft, prevPosRight from dic where type=1 order by rowid";
            cursor = (SQLiteCursor) dbFrom.rawQuery(sql, null);
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();

                // Holds the word most recently committed, so that a row whose previous word
                // matches it continues the chain without committing that previous word again.
                MmjiWord lastWord = null;
                for (int i = 0; i < count; i++) {
                    final int POS_CANDIDATE = 0;
                    final int POS_SPELLING = 1;
                    final int POS_POS_LEFT = 2;
                    final int POS_POS_RIGHT = 3;
                    final int POS_PREV_CANDIDATE = 4;
                    final int POS_PREV_SPELLING = 5;
                    final int POS_PREV_POS_LEFT = 6;
                    final int POS_PREV_POS_RIGHT = 7;
                    String candidate = cursor.getString(POS_CANDIDATE);
                    String reading = cursor.getString(POS_SPELLING);
                    int posLeft = cursor.getInt(POS_POS_LEFT);
                    int posRight = cursor.getInt(POS_POS_RIGHT);
                    MmjiWord word = new MmjiWord(candidate, reading, posLeft, posRight);

                    if (cursor.isNull(POS_PREV_CANDIDATE)) {
                        // will not commit with the previous if null is set
                        targetConverter.breakSequence();
                    } else {
                        String prevCandidate = cursor.getString(POS_PREV_CANDIDATE);
                        String prevReading = cursor.getString(POS_PREV_SPELLING);
                        int prevPosLeft = cursor.getInt(POS_PREV_POS_LEFT);
                        int prevPosRight = cursor.getInt(POS_PREV_POS_RIGHT);
                        // E.g. row A has no previous word and row B's previous word is A: B
                        // matches lastWord, so only B is committed, chained to A. If row C's
                        // previous word is X, not B, the sequence is broken, then X and C are
                        // committed in turn so the X→C link is learned.
                        if (lastWord == null || !lastWord.getCandidate().equals(prevCandidate) || !lastWord.getReading().equals(prevReading) || lastWord.getPOSLeft() != prevPosLeft || lastWord.getPOSRight() != prevPosRight) {
                            targetConverter.breakSequence();
                            lastWord = new MmjiWord(prevCandidate, prevReading, prevPosLeft, prevPosRight);
                            targetConverter.commit(rac, lastWord, true);
                        }
                    }
                    targetConverter.commit(rac, word, true);
                    lastWord = word;

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            error = ERROR_IMPORT_LEARN_WORDS_FAILED;
        } finally {
            rac.dispose();
            if (cursor != null) cursor.close();
            // Sent from finally, so it arrives even when the replay stops partway.
            notiryStatusChanged(IMPORT_LEARN_WORDS_FINISHED, error);
        }
    }

    /**
     * Reports a status with no error.
     */
    protected void notiryStatusChanged(final int status) {
        notiryStatusChanged(status, 0);
    }

    protected void notiryStatusChanged(final int status, final int error) {
        // Handler delivers posts in order, so the listener sees statuses in the sequence the
        // worker sent them; status and error are final so the Runnable can capture them.
        mListenerHandler.post(new Runnable() {
            @Override
            public void run() {
                mStatusListener.statusChanged(status, error);
            }
        });
    }
}

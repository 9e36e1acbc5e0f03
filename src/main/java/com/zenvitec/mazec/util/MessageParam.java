/*
 * Defines the integer codes of messages exchanged with a MessageHandler. It also carries their
 * parameters: the context, the handler to reply to, an optional payload and a timestamp. General
 * notifications use 1–5, handler lifecycle 11–12, context activation 21–22, handwriting requests
 * 53–69 and conversion requests 101–111. Each handwriting result code is its request code plus
 * 200, so 66 answers with 266. As a MonitorTarget, each instance carries a cancel flag that one
 * thread can set and another can poll.
 */
package com.zenvitec.mazec.util;

import com.zenvitec.mazec.RACContext;

public class MessageParam implements MonitorTarget {
    public final static int MSG_CLOSE               = 1;
    public final static int MSG_HW_RECOGNIZED       = 2;
    public final static int MSG_CNV_CONVERTED       = 3;
    public final static int MSG_CNV_PREDICTED       = 4;
    public final static int MSG_DIC_DOWNLOAD        = 5;

    // for MessageHandler
    public final static int MSG_INIT_HANDLER        = 11;
    public final static int MSG_DESTROY_HANDLER     = 12;

    public final static int MSG_ACTIVATE_CONTEXT    = 21;
    public final static int MSG_DEACTIVATE_CONTEXT  = 22;

    // for HW
    public final static int MSG_HW_RECOGNIZE_STRING                 = 53;
    public final static int MSG_HW_SET_LANG                         = 58;
    public final static int MSG_HW_CHANGE_FILTER                    = 59;
    public final static int MSG_HW_SET_CAND_LETTER_SELECTION        = 60;
    public final static int MSG_HW_SET_CAND_BLOCK_SELECTION         = 61;
    public final static int MSG_HW_CLEAR_CANDIDATE_SELECTIONS       = 62;
    public final static int MSG_HW_SET_WORDSPACING_COEF             = 63;
    public final static int MSG_HW_LEARN_SELECTED_RECOG_CAND        = 64;
    public final static int MSG_HW_CLEAR_RECOGNITION_LEARNING       = 65;
    public final static int MSG_HW_GET_RECOGNITION_LEARNING_COUNT   = 66;
    public final static int MSG_HW_LEARN_CHAR_RECOGNITION           = 67;
    public final static int MSG_HW_DELETE_LEARNED_ENTRY             = 68;
    public final static int MSG_HW_GET_RECOGNITION_LEARNED_ENTRIES  = 69;
    /**
     * Clear strokes sits inside the 53–69 handwriting range even though it is listed last. New
     * codes must not collide with it.
     */
    public final static int MSG_HW_CLEAR_STROKES                    = 55;

    // for CNV
    public final static int MSG_CNV_INPUT_CHAR              = 101;
    public final static int MSG_CNV_PREDICT                 = 102;
    public final static int MSG_CNV_ENTER                   = 103;
    public final static int MSG_CNV_CONVERT                 = 104;
    public final static int MSG_CNV_CLEAR                   = 105;
    public final static int MSG_CNV_COMMIT_WORD             = 106;
    public final static int MSG_CNV_BREAK_SEQUENCE          = 107;
    public final static int MSG_CNV_RESET_CONVERTER         = 109;
    public final static int MSG_CNV_ENABLE_LEARNING         = 110;  
    public final static int MSG_CNV_ENABLE_CONVERSION       = 111;    
    
    // 結果
    public final static int MSG_HW_GET_RECOGNITION_LEARNING_COUNT_RESULT    = 266;
    public final static int MSG_HW_LEARN_CHAR_RECOGNITION_RESULT            = 267;
    public final static int MSG_HW_CLEAR_RECOGNITION_LEARNING_RESULT        = 265;
    public final static int MSG_HW_DELETE_LEARNED_ENTRY_RESULT              = 268;
    public final static int MSG_HW_GET_RECOGNITION_LEARNED_ENTRIES_RESULT   = 269;    

    public RACContext racContext;
    /**
     * This is the handler that results are sent back to.
     */
    public MessageHandler replyTo;
    public Object obj;
    /**
     * This is -1 when a constructor without a time parameter is used.
     */
    public long msgTime;

    public MessageParam(RACContext racContext, MessageHandler replyTo, Object obj, long msgTime) {
        this.racContext = racContext;
        this.replyTo = replyTo;
        this.obj = obj;
        this.msgTime = msgTime;
    }

    public MessageParam(RACContext racContext, MessageHandler replyTo) {
        // The shorter constructors fill in a null payload and a time of -1.
        this(racContext, replyTo, null, (long)-1);
    }

    public MessageParam(RACContext racContext, MessageHandler replyTo, Object obj) {
        this(racContext, replyTo, obj, (long)-1);
    }

    public MessageParam(RACContext racContext, MessageHandler replyTo, long msgTime) {
        this(racContext, replyTo, null, msgTime);
    }

    /**
     * The flag only ever goes from false to true; no method resets it.
     */
    private boolean mIsCanceled = false;

    /**
     * Both accessors synchronize on this instance, so a cancel made on one thread is seen by
     * isCanceled on another.
     */
    @Override
    public synchronized boolean isCanceled() {
        return mIsCanceled;
    }

    @Override
    public synchronized void cancel() {
        mIsCanceled = true;
    }
}

/*
 * Wraps java.util.logging loggers and caches one wrapper per tag in a static map, so repeated
 * static calls with the same tag reuse it. The static e and w log at SEVERE and WARNING through
 * the cached wrapper. The static d, i and v have empty bodies and log nothing. On an instance, d
 * logs at FINE, and i and v log at INFO.
 */
package com.zenvitec.mazec.util;

import java.util.HashMap;
import java.util.logging.Logger;

public class MLog {

    private static HashMap<String, MLog> loggers = new HashMap<>();

    public static boolean INFO = false;

    private Logger logger = null;

    public MLog(Logger obj) {
        logger = obj;
    }

    /**
     * Entries are added on the first use of a tag and never removed.
     */
    public static MLog getLogger(String tag) {
        if (loggers.containsKey(tag)) {
            return loggers.get(tag);
        }
        MLog l = new MLog(tag);
        loggers.put(tag, l);
        return l;
    }

    public MLog(String tag) {
        this(Logger.getLogger(tag));
    }

    public static void d(String tag, String msg) {
    }

    public void d(String msg) {
        logger.fine(msg);
    }

    public static void e(String tag, String msg) {
        getLogger(tag).e(msg);
    }

    public void e(String msg) {
        logger.severe(msg);
    }

    public static void i(String tag, String msg) {
    }

    public void i(String msg) {
        logger.info(msg);
    }

    public static void v(String tag, String msg) {
    }

    public void v(String msg) {
        logger.info(msg);
    }

    public static void w(String tag, String msg) {
        getLogger(tag).w(msg);
    }

    public void w(String msg) {
        logger.warning(msg);
    }
}

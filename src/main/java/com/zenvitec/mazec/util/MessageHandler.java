package com.zenvitec.mazec.util;

/**
 * Receives the reply to a message that the background task handler has processed.
 */
public interface MessageHandler {
	void handleMessage(int what, long msgTime, Object obj);
}

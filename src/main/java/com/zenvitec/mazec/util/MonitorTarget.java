package com.zenvitec.mazec.util;

/**
 * A request that can be cancelled while it waits or runs.
 */
public interface MonitorTarget {
	boolean isCanceled();

	void cancel();
}

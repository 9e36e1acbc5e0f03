/*
 * Takes the same constructor arguments as the dictionary download task, but its constructor and
 * execute() have empty bodies, so calling them does nothing.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;

import java.util.LinkedHashMap;

public class NtDownloadBackgroundTaskForMazecDicKindle {

    public NtDownloadBackgroundTaskForMazecDicKindle(Context context, LinkedHashMap<String, String> downloadDic, boolean isUpdate, boolean isCompleteMsg, NtDownloadManagerForMazecDic.OnFinishedListener listener) {
    }
    public void execute() {
    }

}

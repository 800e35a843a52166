/*
 * Writes the message to Android's log at info level under the given tag, and does nothing else.
 */
package com.selsalio.autoapp.utils.log;

import android.util.Log;

public class RemoteLogManager {
    public static void collectLogInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}

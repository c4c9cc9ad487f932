/*
 * Sends debug messages to Android's Log.d under the caller's tag.
 */
package com.ixvotec.base.util;

import android.util.Log;

public class CMLog {
    public static void d(String tag, String msg){
        Log.d(tag, msg);
    }
}

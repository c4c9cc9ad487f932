/*
 * Stand-in for the reporting SDK (com.ixvotec.internalpush.IxvoTecSDK), which the game brings. It
 * writes each row to the log (tag "IxvoTecSDK") in place of sending it.
 */
package com.ixvotec.internalpush;

import android.util.Log;

public class IxvoTecSDK {
    public static void reportData(String table, String params) {
        Log.i("IxvoTecSDK", table + " " + params);
    }
}

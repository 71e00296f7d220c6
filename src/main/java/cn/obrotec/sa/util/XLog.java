package cn.obrotec.sa.util;

import android.util.Log;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.service.BuildConfig;

/**
 * Debug log. Messages carry raw server replies, so they are written only in a debug build.
 */
public class XLog {

    private static final String TAG = "SmartSales";

    public static void d(String msg) {
        if (BuildConfig.DEBUG || Constants.ENALBE_DEBUG) {
            Log.d(TAG, String.valueOf(msg));
        }
    }
}

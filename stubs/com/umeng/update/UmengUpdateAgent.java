// Stand-in for the Umeng update SDK's UmengUpdateAgent. There is no update server here, so every check answers
// "no update": forceUpdate reports status 1 to the listener, later on the main looper as a real check would.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    private static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener updateListener;
    private static boolean updateOnlyWifi = true;
    private static boolean deltaUpdate = true;

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void setDeltaUpdate(boolean delta) {
        deltaUpdate = delta;
    }

    public static void forceUpdate(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener set last gets the result, as with the SDK's global listener.
                if (updateListener != null) {
                    updateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
                }
            }
        });
    }

    /**
     * Checks quietly; with no update found nothing is shown and no listener is called.
     */
    public static void silentUpdate(Context context) {
    }

    /**
     * Shows the dialog for a found update; never reached, as no update is ever found.
     */
    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }
}

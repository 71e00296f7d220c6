/*
 * Static checks on the device's network and SIM state, made through Android system services
 * reached via App.getApp(). They report whether any network is available, whether the active one
 * is Wi-Fi, and which carrier the SIM belongs to, and they read or switch airplane mode. Each call
 * queries the system afresh and nothing is cached.
 */
package cn.obrotec.sa.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.obrotec.sa.App;

public class NetUtil {

    /**
     * 是否联网
     * @return
     */
    public static final boolean goodNet(){
        ConnectivityManager manager = (ConnectivityManager) App.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        // With no active network, networkinfo is null and the result is false.
        return networkinfo != null && networkinfo.isAvailable();
    }

    /**
     * 是否是wifi
     * @return
     */
    public static final boolean isWifi(){
        ConnectivityManager manager = (ConnectivityManager) App.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        // netType stays 0 when there is no ConnectivityManager and becomes -1 when there is no
        // active network. Neither value equals TYPE_WIFI, so both cases return false.
        int netType = 0;
        if(manager != null){
            if(manager.getActiveNetworkInfo() != null){
                netType = manager.getActiveNetworkInfo().getType();
            }else{
                netType = -1;
            }
        }
        return netType == ConnectivityManager.TYPE_WIFI;
    }

    public final static String getProvidersName() {
        TelephonyManager telephonyManager = (TelephonyManager) App.getApp()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // 返回唯一的用户ID;就是这张卡的编号神马的
        String ProvidersName = null;
        // The carrier is chosen from the prefix of the subscriber ID. A missing or empty ID
        // returns a failure message, and an ID that matches none of the listed prefixes returns
        // null.
        String IMSI = telephonyManager.getSubscriberId();
        if (IMSI != null && !"".equals(IMSI)) {
            if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
                ProvidersName = "中国移动";
            } else if (IMSI.startsWith("46001")) {
                ProvidersName = "中国联通";
            } else if (IMSI.startsWith("46003")) {
                ProvidersName = "中国电信";
            }
        } else {
            ProvidersName = "获取手机号码失败";
        }
        return ProvidersName;
    }

    /**
     * 飞行模式
     */
    public final static class AirPlaneMode {
        /**
         * Check the airplane mode opening in android
         */
        public static boolean isInAirPlaneMode(Context context) {
            boolean isOn = false;
            ContentResolver contentResolver = context.getContentResolver();
            try {
                // If the setting is absent, the exception is logged and false is returned.
                isOn = (Settings.System.getInt(contentResolver,
                        Settings.System.AIRPLANE_MODE_ON) == 1) ? true : false;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return isOn;
        }

        /**
         * Open or close the airplane in android
         * <uses-permission
         * android:name="android.permission.WRITE_SETTINGS"></uses-permission>
         */
        public final static void setAirPlaneModeEnabled(Context context,
                                                        boolean turnOn) {
            // The setting is written first and ACTION_AIRPLANE_MODE_CHANGED is then broadcast with
            // the new value under "state", so receivers find the value already stored.
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, turnOn ? 1 : 0);

            final Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", turnOn);
            context.sendBroadcast(intent);
        }
    }
}

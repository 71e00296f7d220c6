package cn.obrotec.sa.app.service.contact;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Tells whether the phone-listener services are running.
 */
public class PhoneServiceState {

    public static boolean firstPhoneAppServiceIsWorked(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (PhoneFirstAppService.class.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * There is no second phone service, so it never runs.
     */
    public static boolean secondPhoneAppServiceIsWorked(Context context) {
        return false;
    }
}

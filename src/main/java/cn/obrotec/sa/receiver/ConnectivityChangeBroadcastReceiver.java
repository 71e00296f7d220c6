/*
 * On each connectivity broadcast, starts the phone service if neither instance is running, then,
 * with a logged-in user, compares the active network type with the last one seen. When the type
 * changed and a network is active, Wi-Fi starts CustomerAppService with the Wi-Fi sync action plus
 * DictAppService and VoiceRecordAppService, while mobile data starts CustomerAppService with the
 * mobile sync action only. sLastType is static, so the last type survives between broadcasts
 * within one process and starts again at -1 in a new process.
 */
package cn.obrotec.sa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.app.service.base.DictAppService;
import cn.obrotec.sa.app.service.contact.PhoneFirstAppService;
import cn.obrotec.sa.app.service.contact.PhoneServiceState;
import cn.obrotec.sa.app.service.lead.CustomerAppService;
import cn.obrotec.sa.app.service.lead.VoiceRecordAppService;
import cn.obrotec.sa.util.XLog;

/**
 * 网络切换监听
 */
public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Stands for no active network, both in sLastType and when getActiveNetworkInfo returns null.
     */
    private static final int NO_CONNECTION_TYPE = -1;
    private static int sLastType = NO_CONNECTION_TYPE;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PhoneServiceState.firstPhoneAppServiceIsWorked(context) && !PhoneServiceState.secondPhoneAppServiceIsWorked(context)) {
            context.startService(new Intent(context, PhoneFirstAppService.class));
        }
        if (App.getCurrentUser() != null) {
            String action = intent.getAction();
            if (action != null) {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connMgr.getActiveNetworkInfo();

                // newType drives the change check below; type is read again from the same manager
                // to choose between Wi-Fi and mobile.
                int newType = info != null ? info.getType() : NO_CONNECTION_TYPE;

                int type = NO_CONNECTION_TYPE;
                if (connMgr != null) {
                    type = (connMgr.getActiveNetworkInfo() != null) ? connMgr.getActiveNetworkInfo()
                            .getType() : NO_CONNECTION_TYPE;
                }

                // Acts only on a change of type: Wi-Fi to Wi-Fi starts nothing, while Wi-Fi to
                // none records -1, so the next Wi-Fi connection starts the sync again.
                if (sLastType != newType) {
                    // Losing the network only updates sLastType; types other than Wi-Fi and mobile
                    // also just update it.
                    if (info != null) {
                        boolean wifiConnected = (ConnectivityManager.TYPE_WIFI == type);
                        boolean mobileConnected =
                                type == ConnectivityManager.TYPE_MOBILE;
                        if (wifiConnected) { //切换到wifi
                            XLog.d("【切换到WIFI】");
                            Intent intentCustomer = new Intent(context, CustomerAppService.class);
                            intentCustomer.setAction(Constants.Service.ACTION_TO_WIFI_SYNC);
                            context.startService(intentCustomer);

                            context.startService(new Intent(context, DictAppService.class));
                            context.startService(new Intent(context, VoiceRecordAppService.class));
                        }
                        if (mobileConnected) {//切换到3g/4g
                            XLog.d("【切换到3G/4G】");
                            Intent intentCustomer = new Intent(context, CustomerAppService.class);
                            intentCustomer.setAction(Constants.Service.ACTION_TO_3G_SYNC);
                            context.startService(intentCustomer);
                        }
                    }
                    // Set only inside the change branch and only with a logged-in user, so changes
                    // seen while logged out are not recorded.
                    sLastType = newType;
                }
            }
        }
    }
}

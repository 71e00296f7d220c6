/*
 * Handles outgoing-call and call-state broadcasts. It starts the phone service if needed, then,
 * only while the static inService flag is true and a user is logged in, opens CustomerWindow for a
 * dialled number and closes it when the call state returns to idle. phoneNumber is static, so the
 * number from the dialling broadcast is still available for the log line at hang-up. onReceive is
 * synchronized on the receiver instance.
 */
package cn.obrotec.sa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.app.service.contact.PhoneFirstAppService;
import cn.obrotec.sa.app.service.contact.PhoneServiceState;
import cn.obrotec.sa.ui.CustomerWindow;
import cn.obrotec.sa.util.NetUtil;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.XLog;

/**
 * 电话打出、挂断电话监听
 */
public class PhoneBroadcastReceiver extends BroadcastReceiver {
    /**
     * Nothing here sets it; while it is false the receiver only does the phone service start
     * check.
     */
    public static boolean inService = false;
    public static String phoneNumber = "";

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        if (!PhoneServiceState.firstPhoneAppServiceIsWorked(context) && !PhoneServiceState.secondPhoneAppServiceIsWorked(context)) {
            context.startService(new Intent(context, PhoneFirstAppService.class));
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (inService) {
            try {
                if (App.getCurrentUser() != null) {
                    if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                        // In airplane mode the dialling broadcast is ignored and no window opens.
                        if (!NetUtil.AirPlaneMode.isInAirPlaneMode(context)) {
                            // A null extra becomes an empty string, so the formatting and length
                            // check below still run.
                            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                            if (phoneNumber == null) {
                                phoneNumber = "";
                            }
                            //电话号码格式化
                            phoneNumber = StringUtil.phoneNumber(phoneNumber);
                            // Formatted numbers of five characters or fewer, e.g. a five-digit
                            // number, open no window.
                            if (phoneNumber.length() > 5) {
                                CustomerWindow.getInstance().init(phoneNumber, Constants.Common.CALL_OUT);
                                XLog.d("【PhoneBroadcastReceiver-拨出电话】:" + phoneNumber);
                            }
                        }
                    } else if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE) { //电话挂断
                        XLog.d("【PhoneBroadcastReceiver-拨出或接入结束】:" + phoneNumber);
                        CustomerWindow.getInstance().destroyView();
                    }
                }
            } catch (Exception e) {
                // Exceptions, including a NullPointerException from a null action, are only
                // logged, so they end the current broadcast without leaving onReceive.
                XLog.d("【PhoneBroadcastReceiver异常】:" + e.getMessage());
            }
        }
    }
}

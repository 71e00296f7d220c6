/*
 * Runs on the daily sync alarm: starts the phone service if neither instance is running, always
 * asks CustomerAppService to sync with the notify action, and starts VoiceRecordAppService only
 * when on Wi-Fi.
 */
package cn.obrotec.sa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.app.service.contact.PhoneFirstAppService;
import cn.obrotec.sa.app.service.contact.PhoneServiceState;
import cn.obrotec.sa.app.service.lead.CustomerAppService;
import cn.obrotec.sa.app.service.lead.VoiceRecordAppService;
import cn.obrotec.sa.util.NetUtil;

/**
 * 后台定时同步
 */
public class DailyTaskSyncBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PhoneServiceState.firstPhoneAppServiceIsWorked(context) && !PhoneServiceState.secondPhoneAppServiceIsWorked(context)) {
            context.startService(new Intent(context, PhoneFirstAppService.class));
        }
        //同步客户信息
        Intent taskIntent = new Intent(context, CustomerAppService.class);
        // Unlike the connectivity receiver, this makes no logged-in user check before starting the
        // customer sync.
        taskIntent.setAction(Constants.Service.ACTION_SYNC_NOTIFY);
        context.startService(taskIntent);

        //同步录音文件信息
        if (NetUtil.isWifi()) {
            context.startService(new Intent(context, VoiceRecordAppService.class));
        }

    }
}

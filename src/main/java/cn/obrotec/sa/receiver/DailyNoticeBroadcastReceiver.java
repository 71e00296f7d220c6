/*
 * Run by the daily notice alarm, counts tasks from RetouchTaskService and ArriveTaskService
 * through countBeforeTodayOwn and posts one notification holding both counts.
 */
package cn.obrotec.sa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.service.contact.ArriveTaskService;
import cn.obrotec.sa.service.contact.RetouchTaskService;
import cn.obrotec.sa.util.UIUtil;

/**
 * 提醒广播
 */
public class DailyNoticeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long cnt1 = RetouchTaskService.getInstance().countBeforeTodayOwn();
        long cnt2 = ArriveTaskService.getInstance().countBeforeTodayOwn();
        // Posts even when both counts are zero, and makes no logged-in user check first.
        UIUtil.notify("您今天有"+cnt1+"条电话任务，"+cnt2+"条到店任务,请查看", Constants.Service.ACTION_NOTIFY_RETOUCH,2001);
    }
}

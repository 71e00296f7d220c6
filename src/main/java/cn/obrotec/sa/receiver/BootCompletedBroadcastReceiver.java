/*
 * Reacts to the boot-completed broadcast by starting the phone service when neither phone service
 * instance reports itself running, starting DictAppService when a user is logged in, and
 * scheduling two daily repeating alarms. initSyncTask and initNoticeTask are public static and
 * need only a Context. Each builds a broadcast PendingIntent with FLAG_UPDATE_CURRENT, so calling
 * it again replaces its earlier alarm rather than adding a second one. The first firing is always
 * set for the next day, at 06:00 for the sync receiver and 07:30 for the notice receiver.
 */
package cn.obrotec.sa.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.app.service.base.DictAppService;
import cn.obrotec.sa.app.service.contact.PhoneFirstAppService;
import cn.obrotec.sa.app.service.contact.PhoneServiceState;
import cn.obrotec.sa.util.XLog;

import java.util.Calendar;

/**
 * 开机自动启动、定时同步广播监听
 */
public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    /**
     * Hour of the sync alarm; the notice alarm uses this plus one, with 30 minutes, giving 07:30.
     */
    private static final int HOUR_OF_DAY = 6;
    /**
     * Milliseconds in one day: 86,400,000.
     */
    public static final long MILLIS_IN_DAY = 60 * 60 * 24 * 1000L;
    /**
     * One hour in milliseconds: 3,600,000.
     */
    public static final long MILLIS_IN_HOUR = 60 * 60 * 1000L;
    /**
     * The same day length as MILLIS_IN_DAY, held as an int; 86,400,000 fits within the int range.
     */
    private static final int TIME_INTERVAL = 1000 * 60 * 60 * 24;

    /**
     * The method that receive notify from system framework
     *
     * @param context the context
     * @param intent  the specified intent object
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the boot-completed action does anything; a null or other action leaves the method
        // without effect.
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            XLog.d("【BOOT_COMPLETED】");
            // Starts PhoneFirstAppService only when both state checks report no running instance,
            // so a running one gets no second start request.
            if (!PhoneServiceState.firstPhoneAppServiceIsWorked(context) && !PhoneServiceState.secondPhoneAppServiceIsWorked(context)) {
                context.startService(new Intent(context, PhoneFirstAppService.class));
            }
            if (App.getCurrentUser() != null) { //验证是否有用户
                context.startService(new Intent(context, DictAppService.class));
            }

            //启动后台同步任务
            initSyncTask(context);
            initNoticeTask(context);

        }
    }

    /**
     * 初始化定时同步任务
     *
     * @param context The context
     */
    public static void initSyncTask(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 is shared with initNoticeTask, but the intents name different receivers,
        // so the two PendingIntents and their alarms stay distinct.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, new Intent(context,
                        DailyTaskSyncBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        //每日早上06：00 开触发同步任务，后续间隔为24小时
        Calendar calendar = Calendar.getInstance();
        // Moves to the next day before setting the hour, so even a boot at 05:00 gets its first
        // sync tomorrow at 06:00, not today.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, HOUR_OF_DAY);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        //设置非精准的重复周期性任务（间隔采用为24小时）
        XLog.d("定时任务首次执行时间："
                + Constants.SDF_YMD_HMS.format(calendar.getTime()));
        // RTC does not wake the device, so while it sleeps the broadcast waits until it is next
        // awake.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), MILLIS_IN_DAY, pendingIntent);
    }

    //发送提醒
    public static void initNoticeTask(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, new Intent(context,
                        DailyNoticeBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        //每日早上07：30触发提醒任务，后续间隔为24小时
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Tied to HOUR_OF_DAY, so changing that constant moves this alarm too, keeping it 90
        // minutes after the sync alarm.
        calendar.set(Calendar.HOUR_OF_DAY, HOUR_OF_DAY + 1);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        //设置非精准的重复周期性任务（间隔采用为24小时）
        XLog.d("定时任务首次执行时间："
                + Constants.SDF_YMD_HMS.format(calendar.getTime()));
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), MILLIS_IN_DAY, pendingIntent);
    }
}

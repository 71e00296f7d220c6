/*
 * Date helpers based on the current clock and the default time zone: a relative-time label and the
 * midnights that bound today.
 */
package cn.obrotec.sa.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {


    /**
     * 生成更友好的日期字符串
     *
     * @param date
     * @return
     */
    public static String richFormat(Date date) {
        Date now = new Date();
        // Each unit truncates from the one before it, and the first non-zero unit from years
        // downward decides the label. Months count as 30 days and years as 365. For example, 45
        // days ago gives mm = 1 and "1月前", and 90 minutes ahead gives h = -1 and "1小时后". Anything
        // under an hour either way gives "1小时内".
        int sec = (int) ((now.getTime() - date.getTime()) / 1000);
        int m = sec / 60;
        int h = m / 60;
        int d = h / 24;
        int mm = d / 30;
        int y = d / 365;
        return y > 0 ? (y + "年前") : (y < 0 ? (-y + "年后")
                : (mm > 0 ? (mm + "月前") : (mm < 0 ? (-mm + "月后")
                : (d > 0 ? (d + "天前") : (d < 0 ? (-d + "天后")
                : (h > 0 ? (h + "小时前")
                : (h < 0 ? (-h + "小时后") : "1小时内")))))));
    }

    public static Date getTodayZero(){
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getTomorrowZero() {
        Calendar c = Calendar.getInstance();
        // Adding the day before clearing the time lets Calendar carry over from a month's last day
        // into the next month or year.
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}

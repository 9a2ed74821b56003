/*
 * Turns raw numbers into short display strings: byte counts into truncated megabytes, counts into
 * Million or Billion units, and timestamps into ages such as "5m " followed by a localized suffix
 * string, falling back to d/M or d/M/yyyy dates. The seconds variants convert to milliseconds and
 * delegate to the millisecond formatters, and the two relative-time formatters run the same steps.
 */
package com.alnoVo.Utils;

import android.annotation.SuppressLint;

import com.xmodlite.R;
import com.alnoVo.View.xxApplication;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 一些格式化的工具
 */
public class Formatter {


    /**
     * 格式化为近似的MB单位 eg. 12300000 -> 12.3MB
     */
    public static String formatMegabytes(int downloads) {
        // Uses decimal megabytes (10^6 bytes), and BigDecimal's plain string, so no exponent
        // notation reaches the substring step.
        String sizeStr = BigDecimal.valueOf(downloads / 1000000D).toPlainString();
        // Keeps one digit after the point by cutting, not rounding: 12390000 gives "12.39" and
        // then "12.3MB"; 5000000 gives "5.0MB".
        sizeStr = sizeStr.substring(0, sizeStr.indexOf(".") + 2);
        sizeStr += "MB";
        return sizeStr;
    }

    /**
     * 格式化为近似的下载次数
     */
    public static String formatCount(int downloadNum) {
        String ret = "" + downloadNum;
        // Units are 10^6 and 10^9, with truncation: 999999 -> "999999", 12345678 -> "12Million",
        // 2147483647 -> "2Billion".
        if (downloadNum >= 1000000000) {
            ret = downloadNum / 1000000000 + "Billion";
        } else if (downloadNum >= 1000000) {
            ret = downloadNum / 1000000 + "Million";
        }

        return ret;
    }

    /**
     * 格式化为距离现在的时间
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatRelativeTime(long millSeconds) {
        String res = "";

        Calendar curCal = Calendar.getInstance();
        Calendar distCal = Calendar.getInstance();
        long distTimeInMills = millSeconds;
        distCal.setTimeInMillis(distTimeInMills);
        long curTimeInMills = curCal.getTimeInMillis();

        // Both times are cut to whole seconds first, and a future timestamp clamps to 0. The int
        // value is only read in the same-year branch, where the gap is under a year.
        int diffSeconds = (int) (curTimeInMills / 1000 - distTimeInMills / 1000);
        if (diffSeconds < 0) {
            diffSeconds = 0;
        }

        // Years are compared in the default calendar, so 31 Dec and 1 Jan, one day apart, already
        // show the full date.
        boolean yearEquals = distCal.get(Calendar.YEAR) == curCal.get(Calendar.YEAR);
        if (!yearEquals) { //判断是不是在同一年
            //输出完整的日期 d/M/yyyy
            SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy");
            Date d = new Date(millSeconds);
            res = sdf.format(d);
        } else {

            String agoWord = "";
            agoWord = xxApplication.appContext.getString(R.string.elapsed_time_suffix);

            int elapsedDays = diffSeconds / 60 / 60 / 24;
            int elapsedHours = diffSeconds / 60 / 60;
            int elapsedMinutis = (int) (diffSeconds / 60);
            // Buckets are tried smallest first: 45 s gives "45s", 90 s gives "1m", 4000 s is 66
            // minutes and falls through to "1h", and 200000 s is 55 hours and falls through to
            // "2d".
            if (diffSeconds >= 0 && diffSeconds < 60 || diffSeconds <= 3) {
                res = diffSeconds + "s " + agoWord;
            } else if (elapsedMinutis > 0 && elapsedMinutis < 60) {
                res = elapsedMinutis + "m " + agoWord;
            } else if (elapsedHours > 0 && elapsedHours < 24) {
                res = elapsedHours + "h " + agoWord;
            } else if (elapsedDays > 0 && elapsedDays <= 7) {
                res = elapsedDays + "d " + agoWord;
            } else {
                // Eight or more days ago within the same year shows only day and month.
                SimpleDateFormat sdf = new SimpleDateFormat("d/M");
                Date d = new Date(millSeconds);
                res = sdf.format(d);
            }
        }
        return res;
    }

    /**
     * Same steps, suffix string and date patterns as formatRelativeTime, so the output is
     * identical.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatRelativeTimeAlt(long millSeconds) {
        String res = "";

        Calendar curCal = Calendar.getInstance();
        Calendar distCal = Calendar.getInstance();
        long distTimeInMills = millSeconds;
        distCal.setTimeInMillis(distTimeInMills);
        long curTimeInMills = curCal.getTimeInMillis();

        int diffSeconds = (int) (curTimeInMills / 1000 - distTimeInMills / 1000);
        if (diffSeconds < 0) {
            diffSeconds = 0;
        }

        boolean yearEquals = distCal.get(Calendar.YEAR) == curCal.get(Calendar.YEAR);
        if (!yearEquals) { //判断是不是在同一年
            //输出完整的日期 d/M/yyyy
            SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy");
            Date d = new Date(millSeconds);
            res = sdf.format(d);
        } else {
            String agoWord = "";
            agoWord = xxApplication.appContext.getString(R.string.elapsed_time_suffix);

            int elapsedDays = diffSeconds / 60 / 60 / 24;
            int elapsedHours = diffSeconds / 60 / 60;
            int elapsedMinutis = (int) (diffSeconds / 60);
            if (diffSeconds >= 0 && diffSeconds < 60 || diffSeconds <= 3) {
                res = diffSeconds + "s " + agoWord;
            } else if (elapsedMinutis > 0 && elapsedMinutis < 60) {
                res = elapsedMinutis + "m " + agoWord;
            } else if (elapsedHours > 0 && elapsedHours < 24) {
                res = elapsedHours + "h " + agoWord;
            } else if (elapsedDays > 0 && elapsedDays <= 7) {
                res = elapsedDays + "d " + agoWord;
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("d/M");
                Date d = new Date(millSeconds);
                res = sdf.format(d);
            }
        }
        return res;

    }

    /**
     * 格式化为距离现在的时间
     */
    public static String formatSeconds(int seconds) {
        // The cast widens before multiplying so values above about 2.1 million seconds don't
        // overflow int; e.g. 1700000000 s becomes 1700000000000 ms.
        return formatRelativeTime((long) seconds * 1000);
    }


    public static String formatSecondsAlt(int seconds) {
        // Same conversion, routed to formatRelativeTimeAlt.
        return formatRelativeTimeAlt((long) seconds * 1000);
    }

}

/*
 * Formats a date as year-month-day text, with fixed US locale digits whatever the device locale.
 */
package com.solderio.egg.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * Formats as "yyyy-MM-dd", such as "2020-03-15".
     */
    public static String getTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}

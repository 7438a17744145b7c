/*
 * Formats epoch milliseconds as "MM-dd HH:mm" text in the default time zone; a value of 0 gives an
 * empty string.
 */
package com.melletec.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	private static SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");  
    
    public static String formatDateTime(long dateTime) {  
        return (0 == dateTime ? "" : mDateFormat.format(new Date(dateTime)));  
    }  

    public static String getCurentTime(){
        return formatDateTime(System.currentTimeMillis());
    }
}

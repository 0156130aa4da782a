/*
 * Formats timestamps and parses date strings with fixed SimpleDateFormat patterns. Recent times
 * are shown as relative Chinese labels, and the raw input is returned when parsing fails.
 */
package com.meldaria.freight.driver.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间处理类
 */
public class DateUtils {
	
	public static String getDateToString(long createtime) {
		String res= null;
		try {
			// A new formatter is made per call because SimpleDateFormat is not thread-safe, which
			// keeps these static methods usable from any thread.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
		    Date d2 = new Date(createtime);
		    res=sdf.format(d2);
		} catch (Exception e) {
			res= createtime+"";
		}
		return res;
	}
	
	/**
	 * 时间处理
	 */
	public static String daysBetween(String createtime) {
		String res= null;
		try {
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ParsePosition pos = new ParsePosition(0);  
			// Parsing with a ParsePosition returns null instead of throwing; the next line then
			// fails, and the catch returns the raw string.
			Date d1 = sd.parse(createtime, pos);
			long time = new Date().getTime() - d1.getTime();
			System.out.println(time+"间隔");
			// Future times are shown as just now.
			if(time < 0){
				res= "刚刚";
			}else{
				if((time/1000)<=10&&time >= 0){
					res= "刚刚";
				}else{
					// Example: 45000 ms gives 45 seconds ago; 125000 ms falls through to minutes
					// and gives 2 minutes ago.
					if((time/1000)<60&&(time/1000)>10){
						int se = (int) ((time%60000)/1000);
						res= se+"秒前";
					}
					else{ 
						if((time/60000)<60&&(time/60000)>0){
							int m=(int) ((time%3600000)/60000);
							res= m+"分钟前";
						}
						else{
							if((time/3600000)<24&&(time/3600000)>0){
								int h= (int) (time / 3600000);
								res= h+"小时前";
							}
							else{ 
								// Example: 180000000 ms gives 2 days ago; three days or more shows
								// only the date.
								if((time/86400000)<3&&(time/86400000)>0){
									int days= (int) (time / 86400000);
									res= days+"天前";
								}else{
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									Date d2 = sdf.parse(createtime);
									SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
									res= sdf1.format(d2);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			res= createtime;
		}
		return res;
	}
	
	/**
	 * 是否为一天内
	 */
	public static Boolean isReturnDate(String createtime) {
		Boolean res = false;
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);  
		if(createtime != null && !"".equals(createtime)){
			Date d1 = sd.parse(createtime, pos);
			long time = new Date().getTime() - d1.getTime();
			// The parsed date is that day's local midnight, so this is true only when the date is
			// today or later.
			if(time <= 86400000){
				res = true;
			}
		}

		return res;
	}
	
	public static Date getDate(String value){
		Date date = null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    try {
	    	// A non-matching value returns null; the exception is only printed.
	    	date = simpleDateFormat.parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    return date;
	}
}

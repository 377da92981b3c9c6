/*
 * Formats and parses yyyy-MM-dd HH:mm:ss time strings in the device's default locale and time
 * zone. It also turns them into relative labels: only the time for today, month and day for this
 * year, and the full date otherwise.
 */
package util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

	private static String[] amPmLabels = {"오전", "오후"};
	
	/**
	 * 전달받은 시간을 포매팅하여 돌려줍니다.
	 * 
	 * @param rawTime yyyy-MM-dd HH:mm:ss(.SSS) 형식의 시간 문자열
	 * @return 포매팅된 시간
	 * 
	 * 포매팅 룰
	 * 
	 * 1. 오늘 날짜라면 오후 12:25 와 같이 시간을 표시 
	 * 2. 올해라면 02.05(수)\n오후 12:25 와 같은 형식  
	 * 3. 그 외에는 2011.02.05(수)\n오후 12:25 와 같은 형식  
	 */
	public static String formatRelativeDate(String rawTime) {
		
		String result = "";
		if(rawTime == null) return result;
		
		// Strings longer than 19 characters are taken to carry milliseconds, e.g. 2011-02-05
		// 12:25:00.123 is 23 characters.
		DateFormat sdf = rawTime.length() > 19 ? 
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()) : 
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		
		try {
			Calendar today = Calendar.getInstance();
			Date postDate = sdf.parse(rawTime);
			if(postDate != null) {

				Date todayDate = today.getTime();
				DateFormat df = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
				result = df.format(postDate);
				
				// Today and this year are decided by comparing formatted date and year strings,
				// not by elapsed time.
				if(result.equals(df.format(todayDate))) {
	
					Calendar post = Calendar.getInstance();
					post.setTime(postDate);
					// The label is picked by Calendar.AM_PM (0 before noon, 1 after) and embedded
					// in the pattern. Its characters are not Latin letters, so the pattern copies
					// them literally, and hh renders both 00:25 and 12:25 as 12:25.
					df = new SimpleDateFormat(amPmLabels[post.get(Calendar.AM_PM)] + " hh:mm", Locale.getDefault());
					result = df.format(postDate);
					
				} else {
	
					Calendar post = Calendar.getInstance();
					post.setTime(postDate);
					df = new SimpleDateFormat("yyyy", Locale.getDefault());
					result = df.format(postDate);
					if(result.equals(df.format(todayDate))) {
						result = new SimpleDateFormat("MM.dd(EEE)", Locale.getDefault()).format(postDate) +
							"\n" + new SimpleDateFormat(amPmLabels[post.get(Calendar.AM_PM)] + " hh:mm", java.util.Locale.getDefault()).format(postDate);
					} else {
						result = new SimpleDateFormat("yyyy.MM.dd(EEE)", Locale.getDefault()).format(postDate) +
						"\n" + new SimpleDateFormat(amPmLabels[post.get(Calendar.AM_PM)] + " hh:mm", java.util.Locale.getDefault()).format(postDate);
					}
				}
			}
		} catch (ParseException e) {
		}
		
		// An unparseable string leaves result empty.
		return result;
	}
	
	public static String formatTimestamp(long timestamp) {
		if(timestamp < 1) return "";
		Date date = new Date(timestamp);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return df.format(date);
	}
	
	public static long parseTimestamp(String timestamp) {
		if(timestamp == null) return 0;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date;
		try {
			date = df.parse(timestamp);
			// Only the leading pattern is parsed, so trailing milliseconds are ignored; on failure
			// 0 is returned, which formatTimestamp turns back into an empty string.
			if(date != null) return date.getTime();
		} catch (ParseException e) {
		}
        return 0;
	}
}

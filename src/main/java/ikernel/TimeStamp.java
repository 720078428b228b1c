package ikernel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeStamp {

	// Formato de getrelclock, gettagtime e setrelclock: um so token, para que o que e impresso
	// possa ser digitado de volta
	static final String LAYOUT = "yyyy-MM-dd_HH:mm:ss";

	public static String getDateTime(long time) {
		return getStringTimeStamp(time, LAYOUT);
	}

	// Texto fora do formato da a hora atual
	public static long getLongDelay(String datetime) {
		try {
			return new SimpleDateFormat(LAYOUT).parse(datetime).getTime();
		} catch (ParseException e) {
			Logger.Log(e.toString());
			return System.currentTimeMillis();
		}
	}

	public static String getStringTimeStamp(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}

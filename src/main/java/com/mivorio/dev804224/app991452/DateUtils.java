package com.mivorio.dev804224.app991452;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

	// Sorts as text, so the stored last_update strings compare in SQL.
	static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getCurrentDate() {
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
	}

	public static Date parseDate(String text) {
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

}

/*
 * Holds one epoch-millisecond count; equality and hash follow it alone.
 */
package org.opcfoundation.ua.builtintypes;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Stand-in for the OPC UA stack's DateTime, kept in milliseconds since 1970.
 */
public final class DateTime {

	/**
	 * 1601-01-01, where OPC UA time begins.
	 */
	public static final DateTime MIN_VALUE = new DateTime(-11644473600000L);

	private final long milliSeconds;

	public DateTime(long milliSeconds) {
		this.milliSeconds = milliSeconds;
	}

	public static DateTime currentTime() {
		return new DateTime(System.currentTimeMillis());
	}

	public long getMilliSeconds() {
		return milliSeconds;
	}

	public Calendar getCalendar(TimeZone timeZone) {
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTimeInMillis(milliSeconds);
		return calendar;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DateTime && ((DateTime) obj).milliSeconds == milliSeconds;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(milliSeconds);
	}

	@Override
	public String toString() {
		return new java.util.Date(milliSeconds).toString();
	}
}

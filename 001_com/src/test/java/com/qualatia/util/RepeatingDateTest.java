/*
 * Checks the next-occurrence calculation for a weekly RepeatingDate and for IntervalDate, with
 * every time built in the default time zone so expectations follow the local calendar.
 */
package com.qualatia.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class RepeatingDateTest
{
	/**
	 * month is the zero-based Calendar constant, not the calendar number.
	 */
	private static long time(int year, int month, int day, int hour, int minute)
	{
		return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
	}

	@Test
	public void weeklyNextTime()
	{
		RepeatingDate date = new RepeatingDate();
		date.setDayOfWeek(Calendar.MONDAY, true);
		date.setDayOfWeek(Calendar.WEDNESDAY, true);
		date.setHour(10, true);
		date.setMinute(30, true);
		// Tuesday 15 Dec 2026 noon -> Wednesday 10:30, then Monday 21st
		assertEquals(time(2026, Calendar.DECEMBER, 16, 10, 30), date.getNextTime(time(2026, Calendar.DECEMBER, 15, 12, 0)));
		long wednesday = time(2026, Calendar.DECEMBER, 16, 10, 30);
		// With false the start itself counts as the occurrence; with true it is skipped.
		assertEquals(wednesday, date.getNextTime(wednesday, false));
		assertEquals(time(2026, Calendar.DECEMBER, 21, 10, 30), date.getNextTime(wednesday, true));
	}

	@Test
	public void intervalNextTime()
	{
		IntervalDate everyTwoDays = new IntervalDate(new GregorianCalendar(2026, Calendar.DECEMBER, 1, 9, 0).getTime(), IntervalDate.kDays, 2, false);
		// Occurrences fall at 9:00 on 1, 3 and 5 Dec, so from 4 Dec 10:00 the next is the 5th.
		assertEquals(time(2026, Calendar.DECEMBER, 5, 9, 0), everyTwoDays.getNextTime(time(2026, Calendar.DECEMBER, 4, 10, 0), true));
		// A time before the anchor yields the anchor itself.
		assertEquals(time(2026, Calendar.DECEMBER, 1, 9, 0), everyTwoDays.getNextTime(time(2026, Calendar.NOVEMBER, 1, 0, 0), true));
		IntervalDate everyFortyMinutes = new IntervalDate(new GregorianCalendar(2026, Calendar.DECEMBER, 1, 9, 0).getTime(), IntervalDate.kMinutes, 40, false);
		// Occurrences fall at 9:00, 9:40 and 10:20; from exactly 9:40 with true the next is 10:20.
		assertEquals(time(2026, Calendar.DECEMBER, 1, 10, 20), everyFortyMinutes.getNextTime(time(2026, Calendar.DECEMBER, 1, 9, 40), true));
	}
}

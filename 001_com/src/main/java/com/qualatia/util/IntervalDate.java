package com.qualatia.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Repeats every interval units from a start time. Days and weeks step in local calendar time, so
 * the time of day stays put across daylight saving changes; hours and minutes step in fixed
 * lengths. The Date value is the start time.
 */
public class IntervalDate extends RepeatingDate
{
	private static final long serialVersionUID = 1840358346614017262L;

	public static final int kDays = 1;
	public static final int kWeeks = 2;
	public static final int kHours = 3;
	public static final int kMinutes = 4;

	private int intervalUnits;
	private long interval;
	private boolean fromCheckTime;

	/**
	 * @param fromCheckTime if true, the next time is interval units after the time asked about
	 *            rather than the next step of the grid laid from startTime
	 */
	public IntervalDate(Date startTime, int intervalUnits, int interval, boolean fromCheckTime)
	{
		super(startTime.getTime());
		if (intervalUnits < kDays || intervalUnits > kMinutes)
			throw new IllegalArgumentException("Unknown interval units " + intervalUnits);
		this.intervalUnits = intervalUnits;
		// An amount below 1 (e.g. a half-edited field) is taken as 1 so that the schedule advances.
		this.interval = Math.max(1, interval);
		this.fromCheckTime = fromCheckTime;
	}

	public long getStartTime()
	{
		return getTime();
	}

	public int getIntervalUnits()
	{
		return intervalUnits;
	}

	public long getInterval()
	{
		return interval;
	}

	public boolean isFromCheckTime()
	{
		return fromCheckTime;
	}

	@Override
	public long getNextTime(long afterTime, boolean strictlyAfter)
	{
		long startTime = getStartTime();
		if (startTime > afterTime || (!strictlyAfter && startTime == afterTime))
			return startTime;
		if (fromCheckTime)
			return stepsFrom(afterTime, 1);
		// Estimate the number of steps by the unit's nominal length, then correct in calendar time.
		long steps = Math.max(0, (afterTime - startTime) / (nominalUnitMillis() * interval) - 1);
		long nextTime = stepsFrom(startTime, steps);
		while (nextTime < afterTime || (strictlyAfter && nextTime == afterTime))
		{
			steps++;
			nextTime = stepsFrom(startTime, steps);
		}
		return nextTime;
	}

	private long nominalUnitMillis()
	{
		switch (intervalUnits)
		{
		case kMinutes:
			return 60000L;
		case kHours:
			return 3600000L;
		case kDays:
			return 86400000L;
		default:
			return 7 * 86400000L;
		}
	}

	private long stepsFrom(long baseTime, long steps)
	{
		if (intervalUnits == kMinutes || intervalUnits == kHours)
			return baseTime + steps * interval * nominalUnitMillis();
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(baseTime);
		calendar.add(Calendar.DAY_OF_MONTH, (int)(steps * interval * (intervalUnits == kWeeks ? 7 : 1)));
		return calendar.getTimeInMillis();
	}

	/**
	 * E.g. "every 2 days starting 1/5/27 9:00 AM".
	 */
	@Override
	public String toString()
	{
		String[] unitNames = { null, "day", "week", "hour", "minute" };
		String unit = unitNames[intervalUnits] + (interval == 1 ? "" : "s");
		return "every " + (interval == 1 ? "" : interval + " ") + unit + " starting "
			+ DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(getStartTime()));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != getClass())
			return false;
		IntervalDate other = (IntervalDate)obj;
		return getStartTime() == other.getStartTime() && intervalUnits == other.intervalUnits && interval == other.interval
			&& fromCheckTime == other.fromCheckTime;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(getStartTime()) * 31 + intervalUnits * 7 + (int)interval;
	}
}

package com.qualatia.util;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A weekly schedule: every selected day of the week at every selected hour and minute (local
 * time). Days are numbered as Calendar.DAY_OF_WEEK, 1 (Sunday) to 7 (Saturday). It is a Date so
 * that it can sit in a plan's list of dates; its Date value is only the time it was made, the
 * occurrences come from getNextTime().
 */
public class RepeatingDate extends Date
{
	private static final long serialVersionUID = -3904813519738522647L;

	protected boolean[] daysOfWeek = new boolean[8];
	protected boolean[] hours = new boolean[24];
	protected boolean[] minutes = new boolean[60];

	public RepeatingDate()
	{
		super();
	}

	protected RepeatingDate(long time)
	{
		super(time);
	}

	public void setDayOfWeek(int dayOfWeek, boolean selected)
	{
		daysOfWeek[dayOfWeek] = selected;
	}

	public void setHour(int hour, boolean selected)
	{
		hours[hour] = selected;
	}

	public void setMinute(int minute, boolean selected)
	{
		minutes[minute] = selected;
	}

	/**
	 * Indexed by day number, 1 to 7; entry 0 is unused.
	 */
	public boolean[] getDayOfWeekArray()
	{
		return daysOfWeek.clone();
	}

	public boolean[] getHourArray()
	{
		return hours.clone();
	}

	public boolean[] getMinuteArray()
	{
		return minutes.clone();
	}

	/**
	 * The first occurrence after the current time.
	 */
	public long getNextTime()
	{
		return getNextTime(System.currentTimeMillis(), true);
	}

	/**
	 * The first occurrence at or after afterTime.
	 */
	public long getNextTime(long afterTime)
	{
		return getNextTime(afterTime, false);
	}

	/**
	 * The first occurrence after afterTime (strictly after if strictlyAfter, else at or after), or
	 * -1 if nothing is selected.
	 */
	public long getNextTime(long afterTime, boolean strictlyAfter)
	{
		GregorianCalendar day = new GregorianCalendar();
		day.setTimeInMillis(afterTime);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// Today plus seven more days covers every weekday once even if today's times have passed.
		for (int dayNum = 0; dayNum < 8; dayNum++)
		{
			if (daysOfWeek[day.get(Calendar.DAY_OF_WEEK)])
			{
				for (int hour = 0; hour < 24; hour++)
				{
					if (!hours[hour])
						continue;
					for (int minute = 0; minute < 60; minute++)
					{
						if (!minutes[minute])
							continue;
						GregorianCalendar candidate = (GregorianCalendar)day.clone();
						candidate.set(Calendar.HOUR_OF_DAY, hour);
						candidate.set(Calendar.MINUTE, minute);
						long candidateTime = candidate.getTimeInMillis();
						if (candidateTime > afterTime || (!strictlyAfter && candidateTime == afterTime))
							return candidateTime;
					}
				}
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return -1;
	}

	/**
	 * E.g. "every Monday, Friday at 09:30" or "every day at 00:00, 12:00".
	 */
	@Override
	public String toString()
	{
		StringBuilder description = new StringBuilder("every ");
		String[] dayNames = new DateFormatSymbols().getWeekdays();
		int numDays = 0;
		StringBuilder days = new StringBuilder();
		for (int dayOfWeek = 1; dayOfWeek <= 7; dayOfWeek++)
		{
			if (daysOfWeek[dayOfWeek])
			{
				if (numDays++ > 0)
					days.append(", ");
				days.append(dayNames[dayOfWeek]);
			}
		}
		description.append(numDays == 7 ? "day" : days.toString());
		description.append(" at ");
		int numTimes = 0;
		for (int hour = 0; hour < 24; hour++)
		{
			for (int minute = 0; minute < 60; minute++)
			{
				if (hours[hour] && minutes[minute])
				{
					if (numTimes++ > 0)
						description.append(", ");
					description.append(String.format("%02d:%02d", hour, minute));
				}
			}
		}
		return description.toString();
	}

	/**
	 * Equal when the same days, hours and minutes are selected.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != getClass())
			return false;
		RepeatingDate other = (RepeatingDate)obj;
		return Arrays.equals(daysOfWeek, other.daysOfWeek) && Arrays.equals(hours, other.hours) && Arrays.equals(minutes, other.minutes);
	}

	@Override
	public int hashCode()
	{
		return (Arrays.hashCode(daysOfWeek) * 31 + Arrays.hashCode(hours)) * 31 + Arrays.hashCode(minutes);
	}

	@Override
	public Object clone()
	{
		RepeatingDate copy = (RepeatingDate)super.clone();
		copy.daysOfWeek = daysOfWeek.clone();
		copy.hours = hours.clone();
		copy.minutes = minutes.clone();
		return copy;
	}
}

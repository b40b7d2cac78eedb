/*
 * Base of the date rules: matchesRule reads one date from the item and passes it to the subclass's
 * dateMatches. Day boundaries come from startOfDay, so they follow the default time zone.
 */
package com.qualatia.util.rules;

import com.qualatia.util.FileLike;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Base of the date rules. dateType selects the date checked: kModificationDate (0) or
 * kCreationDate (1).
 */
public abstract class DateRule extends Rule
{
	static final long serialVersionUID = 4122309547702816030L;

	public static final int kModificationDate = 0;
	public static final int kCreationDate = 1;

	protected int dateType;

	protected DateRule(int dateType)
	{
		this.dateType = dateType;
	}

	public int getDateType()
	{
		return dateType;
	}

	@Override
	public RuleMatch matchesRule(FileLike checkFile)
	{
		// A lookup that throws or yields null is logged at debug level and gives kNoMatch, so
		// dateMatches never receives null.
		Date fileDate = null;
		try
		{
			// Any dateType other than kCreationDate, including values outside the two constants,
			// reads the last-modified time.
			if (dateType == kCreationDate)
				fileDate = checkFile.getMetaData().getCreateTime();
			else
				fileDate = new Date(checkFile.lastModified());
		} catch (Exception e)
		{
			Logger.getLogger(getClass()).debug("Could not get date for " + checkFile, e);
		}
		if (fileDate == null || !dateMatches(fileDate))
			return RuleMatch.kNoMatch;
		return RuleMatch.kFileMatches;
	}

	protected abstract boolean dateMatches(Date fileDate);

	/**
	 * Truncates day to local midnight, then moves by addDays calendar days; Calendar.add rolls
	 * over month and year ends.
	 */
	protected static Date startOfDay(Date day, int addDays)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(day);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, addDays);
		return calendar.getTime();
	}

	protected static boolean sameDay(Date day, Date checkDate)
	{
		// Half-open interval: from the midnight starting day, inclusive, to the next midnight,
		// exclusive.
		return !checkDate.before(startOfDay(day, 0)) && checkDate.before(startOfDay(day, 1));
	}

	protected String describeDate()
	{
		return dateType == kCreationDate ? "Creation date" : "Modification date";
	}
}

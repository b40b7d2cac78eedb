/*
 * Matches items whose chosen date falls on a later calendar day than day; a null day never
 * matches.
 */
package com.qualatia.util.rules;

import java.text.DateFormat;
import java.util.Date;

public class DateAfterRule extends DateRule
{
	static final long serialVersionUID = 4122309547702816031L;

	protected Date day;

	public DateAfterRule(Date day, int dateType)
	{
		super(dateType);
		this.day = day;
	}

	public Date getDay()
	{
		return day;
	}

	@Override
	protected boolean dateMatches(Date fileDate)
	{
		// startOfDay(day, 1) is the midnight that begins the following day, so every time on day
		// itself fails.
		return day != null && !fileDate.before(startOfDay(day, 1));
	}

	@Override
	public String toString()
	{
		return describeDate() + " is after " + DateFormat.getDateInstance().format(day);
	}
}

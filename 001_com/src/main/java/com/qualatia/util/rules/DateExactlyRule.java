/*
 * Matches items whose chosen date lies anywhere in the local calendar day of day, from its
 * midnight up to the next one; a null day never matches.
 */
package com.qualatia.util.rules;

import java.text.DateFormat;
import java.util.Date;

public class DateExactlyRule extends DateRule
{
	static final long serialVersionUID = 4122309547702816033L;

	protected Date day;

	public DateExactlyRule(Date day, int dateType)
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
		return day != null && sameDay(day, fileDate);
	}

	@Override
	public String toString()
	{
		return describeDate() + " is " + DateFormat.getDateInstance().format(day);
	}
}

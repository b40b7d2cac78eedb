/*
 * Matches items whose chosen date falls on an earlier calendar day than day; a null day never
 * matches.
 */
package com.qualatia.util.rules;

import java.text.DateFormat;
import java.util.Date;

public class DateBeforeRule extends DateRule
{
	static final long serialVersionUID = 4122309547702816032L;

	protected Date day;

	public DateBeforeRule(Date day, int dateType)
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
		// Comparing against the midnight that starts day excludes every time on day itself.
		return day != null && fileDate.before(startOfDay(day, 0));
	}

	@Override
	public String toString()
	{
		return describeDate() + " is before " + DateFormat.getDateInstance().format(day);
	}
}

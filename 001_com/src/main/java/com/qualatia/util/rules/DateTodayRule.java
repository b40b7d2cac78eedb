/*
 * Matches items whose chosen date lies in the current local calendar day; today is taken afresh
 * from the clock on every check.
 */
package com.qualatia.util.rules;

import java.util.Date;

public class DateTodayRule extends DateRule
{
	static final long serialVersionUID = 4122309547702816034L;

	public DateTodayRule(int dateType)
	{
		super(dateType);
	}

	@Override
	protected boolean dateMatches(Date fileDate)
	{
		return sameDay(new Date(), fileDate);
	}

	@Override
	public String toString()
	{
		return describeDate() + " is today";
	}
}

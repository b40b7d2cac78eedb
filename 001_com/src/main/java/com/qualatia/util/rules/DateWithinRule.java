/*
 * Matches items whose chosen date is no earlier than the start of period counted back from now; a
 * null period never matches.
 */
package com.qualatia.util.rules;

import java.util.Date;

public class DateWithinRule extends DateRule
{
	static final long serialVersionUID = 4122309547702816035L;

	protected DateWithinPeriod period;

	public DateWithinRule(DateWithinPeriod period, int dateType)
	{
		super(dateType);
		this.period = period;
	}

	public DateWithinPeriod getPeriod()
	{
		return period;
	}

	@Override
	protected boolean dateMatches(Date fileDate)
	{
		// A new Date() per call makes the window slide forward with time.
		return period != null && !fileDate.before(period.getStartDate(new Date()));
	}

	@Override
	public String toString()
	{
		return describeDate() + " is within the last " + period;
	}
}

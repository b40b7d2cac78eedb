package com.qualatia.util.rules;

import java.util.Calendar;
import java.util.Date;

/**
 * Periods for DateWithinRule, counted back from the time the rule is checked
 */
public enum DateWithinPeriod
{
	kDay(Calendar.DAY_OF_MONTH, 1, "day"),
	kWeek(Calendar.DAY_OF_MONTH, 7, "week"),
	kMonth(Calendar.MONTH, 1, "month"),
	kYear(Calendar.YEAR, 1, "year");

	private int calendarField;
	private int amount;
	private String description;

	DateWithinPeriod(int calendarField, int amount, String description)
	{
		this.calendarField = calendarField;
		this.amount = amount;
		this.description = description;
	}

	/**
	 * Returns the start of the period that ends at now
	 */
	public Date getStartDate(Date now)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		calendar.add(calendarField, -amount);
		return calendar.getTime();
	}

	public String toString()
	{
		return description;
	}
}

package com.qualatia.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders dates by their millisecond time whatever their class (plain Date or a RepeatingDate).
 * null sorts last.
 */
public class DateComparator implements Comparator<Date>, Serializable
{
	private static final long serialVersionUID = 3561032957614930826L;

	public int compare(Date date1, Date date2)
	{
		if (date1 == null || date2 == null)
			return date1 == date2 ? 0 : (date1 == null ? 1 : -1);
		return Long.compare(date1.getTime(), date2.getTime());
	}
}

/*
 * Six flags for the media's writability.
 */
package com.qualatia.util.discburning;

import java.io.Serializable;

/**
 * What the media in a device allows. Immutable.
 */
public class MediaStatus implements Serializable
{
	private static final long serialVersionUID = 4390185524375914071L;

	/**
	 * For an empty drive: every flag is false except notWritable.
	 */
	public static final MediaStatus kNoMediaStatus = new MediaStatus(false, false, false, false, false, true);

	/**
	 * overwritable and damaged have no getters, but they still count in equals, hashCode and
	 * toString.
	 */
	private final boolean blank, erasable, overwritable, appendable, damaged, notWritable;

	public MediaStatus(boolean blank, boolean erasable, boolean overwritable, boolean appendable, boolean damaged, boolean notWritable)
	{
		this.blank = blank;
		this.erasable = erasable;
		this.overwritable = overwritable;
		this.appendable = appendable;
		this.damaged = damaged;
		this.notWritable = notWritable;
	}

	public boolean isBlank()
	{
		return blank;
	}

	public boolean isErasable()
	{
		return erasable;
	}

	public boolean isAppendable()
	{
		return appendable;
	}

	public boolean isNotWritable()
	{
		return notWritable;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof MediaStatus))
			return false;
		MediaStatus other = (MediaStatus)obj;
		return blank == other.blank && erasable == other.erasable && overwritable == other.overwritable
			&& appendable == other.appendable && damaged == other.damaged && notWritable == other.notWritable;
	}

	public int hashCode()
	{
		// Each flag sets its own bit, so equal statuses hash alike and the 64 combinations never
		// collide. For example, blank and appendable give 1|8 = 9.
		return (blank ? 1 : 0) | (erasable ? 2 : 0) | (overwritable ? 4 : 0) | (appendable ? 8 : 0) | (damaged ? 16 : 0) | (notWritable ? 32 : 0);
	}

	public String toString()
	{
		return "blank=" + blank + " erasable=" + erasable + " overwritable=" + overwritable + " appendable=" + appendable
			+ " damaged=" + damaged + " notWritable=" + notWritable;
	}
}

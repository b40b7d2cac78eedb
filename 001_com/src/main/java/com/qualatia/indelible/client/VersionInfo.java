/*
 * Pairs a version date with the status an item had in that version, orders instances by date and
 * prints them as a localized label followed by the date. The class is Serializable and keeps a
 * fixed serialVersionUID.
 */
package com.qualatia.indelible.client;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.io.Serializable;
import java.util.Date;

public class VersionInfo implements Comparable<VersionInfo>, Serializable
{
	public enum VersionStatus
	{
		kPresentInVersion,
		kNotPresentInVersion,
		kChangedInVersion,
		kCreatedInVersion
	}
	private static final long serialVersionUID = 4428425736843996054L;
	private Date versionDate;
	private VersionStatus versionStatus;
	
	/**
	 * Both arguments are required: a null for either throws IllegalArgumentException, so the
	 * getters, compareTo and toString never see null.
	 */
	public VersionInfo(Date versionDate, VersionStatus versionStatus)
	{
		if (versionDate == null || versionStatus == null)
			throw new IllegalArgumentException("versionDate and versionStatus cannot be null");
		this.versionDate = versionDate;
		this.versionStatus = versionStatus;
	}

	/**
	 * @return the versionDate
	 */
	public Date getVersionDate()
	{
		return versionDate;
	}

	/**
	 * @return the versionStatus
	 */
	public VersionStatus getVersionStatus()
	{
		return versionStatus;
	}

	/**
	 * Orders by date only, so two entries with the same date compare as 0 whatever their statuses.
	 */
	public int compareTo(VersionInfo o)
	{
		return versionDate.compareTo(o.versionDate);
	}
	
	/**
	 * For example, kChangedInVersion gives the localized "Changed:" label, a space, then the
	 * date's Date.toString() text.
	 */
	public String toString()
	{
		String returnString;
		switch(versionStatus)
		{
		case kChangedInVersion:
			returnString = Internationalization.__("Changed:");
			break;
		case kNotPresentInVersion:
			returnString = Internationalization.__("Not present:");
			break;
		case kPresentInVersion:
			returnString = Internationalization.__("Present:");
			break;
		case kCreatedInVersion:
			returnString = Internationalization.__("Created:");
			break;
		default:
			returnString = Internationalization.__("Broken");
			break;
		}
		returnString += " "+versionDate.toString();
		return returnString;
	}
}

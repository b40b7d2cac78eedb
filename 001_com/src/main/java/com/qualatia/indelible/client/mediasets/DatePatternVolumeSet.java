/*
 * Names each volume from a trimmed prefix, the date and time the set was opened, a trimmed suffix
 * and a running number, and reads that number back from a name. open() records the set date and
 * resets numbering to 1 before the base class opens, then makes volume 1 current. Later advances
 * reuse that stored date, so every volume of one opening carries the same timestamp and differs
 * only by number.
 */
package com.qualatia.indelible.client.mediasets;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

public class DatePatternVolumeSet extends PatternVolumeSet
{
	private static final long serialVersionUID = -2796749741687436985L;
	private Date currentSetDate;
	
	public DatePatternVolumeSet(String inPreString, String inPostString)
	{
		super(inPreString, inPostString);
		
	}

	public void open()
		throws IOException
	{
		// Taking the date before building the name matters, because makeCurrentVolumeInfo formats
		// currentSetDate into every name.
		currentSetDate = new Date();
		currentVolumeNum = 1;
		super.open();
		setCurMediaInfo(makeCurrentVolumeInfo());
	}
	
	protected VolumeInfo makeCurrentVolumeInfo()
	{
		
		// Only the exact value "N" selects the 24-hour clock. A missing, empty or any other value
		// keeps the 12-hour clock with an AM/PM marker.
		String useAMPMStr = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.useAMPM");
		boolean useAMPM = true;
		if (useAMPMStr != null && useAMPMStr.length() > 0)
		{
			// Assume only N (24 hour) is supported at this time
			if (useAMPMStr.equals("N"))
				useAMPM = false;
			else
				useAMPM = true;
		}
		String nameFormat;
		if (useAMPM)
			nameFormat = Internationalization.__("{0} {1,date,d-MMM-yyyy} {1,time,hh.mm a} {2} #{3,number,integer}");
		else
			nameFormat = Internationalization.__("{0} {1,date,d-MMM-yyyy} {1,time,HH.mm} {2} #{3,number,integer}");
		// Prefix and suffix are trimmed so that the single spaces in the pattern separate the
		// parts; the name always ends in " #" and the volume number, e.g. "#3".
		String newVolumeName = MessageFormat.format(nameFormat, 
							new Object[]{preString.trim(), currentSetDate, postString.trim(), new Integer(currentVolumeNum) });
		VolumeInfo returnInfo = new VolumeInfo(newVolumeName);
		setNewOID(returnInfo);
		return returnInfo;
	}
	
	public int getVolumeNumber(String volumeName)
	{
		// The prefix and suffix only need to occur somewhere in the name, untrimmed. The number is
		// then taken after the last space with a leading # dropped, so a name ending " #12" gives
		// 12, and a non-numeric last word makes parseInt throw NumberFormatException.
		if (volumeName.indexOf(preString) < 0 || volumeName.indexOf(postString) < 0)
			return -1;
		int lastSpaceIndex = volumeName.lastIndexOf(' ');
		if (lastSpaceIndex > 0)
		{
			String volumeNumberString = volumeName.substring(lastSpaceIndex+1);
			// Volume names end in "#<number>"
			if (volumeNumberString.startsWith("#"))
				volumeNumberString = volumeNumberString.substring(1);
			return Integer.parseInt(volumeNumberString);
		}
		return -1;
	}
	
	public String getName()
	{
		String returnName = super.getName();
		// Falls back to the prefix plus " media set" when no name was set.
		if (returnName == null)
			returnName = preString+" media set";
		return returnName;
	}
}

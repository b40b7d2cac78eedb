package com.qualatia.util.macos;

/**
 * The Finder label colours, with the 3-bit index the Finder keeps in the Finder flags.
 */
public enum MacOSFinderColor
{
	kNone(MacOSFileMetaData.kFinderColorNone),
	kGray(MacOSFileMetaData.kFinderColorGray),
	kGreen(MacOSFileMetaData.kFinderColorGreen),
	kPurple(MacOSFileMetaData.kFinderColorPurple),
	kBlue(MacOSFileMetaData.kFinderColorBlue),
	kYellow(MacOSFileMetaData.kFinderColorYellow),
	kRed(MacOSFileMetaData.kFinderColorRed),
	kOrange(MacOSFileMetaData.kFinderColorOrange);

	private final int mdFinderColor;

	private MacOSFinderColor(int mdFinderColor)
	{
		this.mdFinderColor = mdFinderColor;
	}

	public int getMDFinderColor()
	{
		return mdFinderColor;
	}

	/**
	 * @throws IllegalArgumentException for an index outside 0-7
	 */
	public static MacOSFinderColor getColorForMDFinderColor(int mdFinderColor)
	{
		for (MacOSFinderColor curColor : values())
		{
			if (curColor.mdFinderColor == mdFinderColor)
				return curColor;
		}
		throw new IllegalArgumentException("No Finder color "+mdFinderColor);
	}
}

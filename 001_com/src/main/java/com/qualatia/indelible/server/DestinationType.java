/*
 * Backup destination kinds, each with an integer code and a short name, looked up by either one.
 * The static fields repeat each code and name as plain int and String values.
 */
package com.qualatia.indelible.server;

/**
 * Immutable indicator of the backup target type
 */

public enum DestinationType {
	
	kVolumeDestination(0, "volume"),
	kCDDVDDestination(1, "cddvd"),
	kIndelibleServerDestination(2, "indelibleserver"),
	/**
	 * Its name string is "indelibleservice", so lookups by name must use that text, not the
	 * constant's identifier.
	 */
	kIndelibleCloudDestination(3, "indelibleservice");
	
	/**
	 * Safe to read the constants here because enum constants are created before the other static
	 * fields in initialization order.
	 */
	public static final int kVolumeDestinationNum = DestinationType.kVolumeDestination.getIntValue();
	public static final int kCDDVDDestinationNum = DestinationType.kCDDVDDestination.getIntValue();
	public static final int kIndelibleServerDestinationNum = DestinationType.kIndelibleServerDestination.getIntValue();
	public static final int kIndelibleServiceDestinationNum = DestinationType.kIndelibleCloudDestination.getIntValue();
	
	public static final String kVolumeDestinationName = DestinationType.kVolumeDestination.getName();
	public static final String kCDDVDDestinationName = DestinationType.kCDDVDDestination.getName();
	public static final String kIndelibleServerDestinationName = DestinationType.kIndelibleServerDestination.getName();
	public static final String kIndelibleServiceDestinationName = DestinationType.kIndelibleCloudDestination.getName();
	

	private int value;
	private String name;
	
	DestinationType(int value, String name)
	{
		this.value = value;
		this.name = name;
	}
	
	public int getIntValue()
	{
		return value;
	}
	
	public String getName()
	{
		return name;
	}	
	
	/**
	 * Linear scan. An unknown code does not fail; for example, 7 returns kVolumeDestination.
	 */
	public static DestinationType getTypeForInt(int destinationTypeInt)
	{
		for (DestinationType checkType:DestinationType.values())
		{
			
			if (checkType.getIntValue() == destinationTypeInt)
				return checkType;
		}
		return DestinationType.kVolumeDestination;
	}

	/**
	 * Exact, case-sensitive match. A null or unknown name also falls back to kVolumeDestination,
	 * since equals(null) is false.
	 */
	public static DestinationType getTypeForName(String destinationTypeName)
	{
		for (DestinationType checkType:DestinationType.values())
		{
			
			if (checkType.getName().equals(destinationTypeName))
				return checkType;
		}
		return DestinationType.kVolumeDestination;
	}

	/**
	 * Returns the short name, such as "cddvd", not the constant's identifier.
	 */
	@Override
	public String toString()
	{
		return name;
	}
}

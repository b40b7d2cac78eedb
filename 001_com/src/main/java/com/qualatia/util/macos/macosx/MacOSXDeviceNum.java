package com.qualatia.util.macos.macosx;

import java.io.Serializable;

/**
 * A device number (dev_t), as st_dev and the first word of a volume's f_fsid give it.
 */
public class MacOSXDeviceNum implements Serializable
{
	private static final long serialVersionUID = -3104386357106226398L;
	private final int deviceNum;

	public MacOSXDeviceNum(int deviceNum)
	{
		this.deviceNum = deviceNum;
	}

	public int getDeviceNum()
	{
		return deviceNum;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof MacOSXDeviceNum && ((MacOSXDeviceNum)obj).deviceNum == deviceNum;
	}

	@Override
	public int hashCode()
	{
		return deviceNum;
	}

	@Override
	public String toString()
	{
		return Integer.toString(deviceNum);
	}
}

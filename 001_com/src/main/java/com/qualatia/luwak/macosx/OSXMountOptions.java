package com.qualatia.luwak.macosx;

import java.util.ArrayList;
import java.util.List;

/**
 * Mount options in macFUSE's terms (volname, fstypename, allow_other, extended_security, local,
 * debug). On Linux the mount uses the path, the type name as subtype, the volume name as source and
 * allow_other; the rest only mean something to macFUSE.
 */
public class OSXMountOptions
{
	private String mountPath;
	private String volumeName;
	private String fsTypeName;
	private boolean allowOther;
	private boolean debug;
	private boolean extendedSecurity;
	private boolean localVol;

	public String getMountPath()
	{
		return mountPath;
	}

	public void setMountPath(String mountPath)
	{
		this.mountPath = mountPath;
	}

	public String getVolumeName()
	{
		return volumeName;
	}

	public void setVolumeName(String volumeName)
	{
		this.volumeName = volumeName;
	}

	public String getFSTypeName()
	{
		return fsTypeName;
	}

	public void setFSTypeName(String fsTypeName)
	{
		this.fsTypeName = fsTypeName;
	}

	public boolean isAllowOther()
	{
		return allowOther;
	}

	public void setAllowOther(boolean allowOther)
	{
		this.allowOther = allowOther;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public boolean isExtendedSecurity()
	{
		return extendedSecurity;
	}

	public void setExtendedSecurity(boolean extendedSecurity)
	{
		this.extendedSecurity = extendedSecurity;
	}

	public boolean isLocalVol()
	{
		return localVol;
	}

	public void setLocalVol(boolean localVol)
	{
		this.localVol = localVol;
	}

	/**
	 * The options as a macFUSE -o list, e.g. "volname=TmTest,fstypename=hfs,allow_other,local".
	 */
	public String getOptionString()
	{
		List<String> options = new ArrayList<String>();
		if (volumeName != null)
			options.add("volname=" + volumeName);
		if (fsTypeName != null)
			options.add("fstypename=" + fsTypeName);
		if (allowOther)
			options.add("allow_other");
		if (extendedSecurity)
			options.add("extended_security");
		if (localVol)
			options.add("local");
		if (debug)
			options.add("debug");
		return String.join(",", options);
	}
}

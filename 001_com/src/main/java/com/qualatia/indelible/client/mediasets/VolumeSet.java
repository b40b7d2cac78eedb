/*
 * Adds to BasicMediaSet a readable label built from the set's name and object ID, and access to
 * the Volume behind the current media. It casts the current media to VolumeInfo, so every current
 * media of a volume set is expected to be one.
 */
package com.qualatia.indelible.client.mediasets;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.Volume;

public abstract class VolumeSet extends BasicMediaSet
{
	public String toString()
	{
		return Internationalization.__("VolumeSet ")+this.mediaSetName+Internationalization.__("(")+getOID().toString()+Internationalization.__(")");
	}

	public Volume getCurrentVolume()
	{
		return ((VolumeInfo)getCurrentMedia()).getVolume();
	}
}

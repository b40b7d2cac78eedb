/*
 * Rebuilds a DiscInfo from XML. The constructor maps each element name from
 * DiscInfoSerializeHandler to a child handler, and getValue combines their results after parsing.
 * The disc's own volume info and each entry of the other-volumes array go through separate
 * VolumeInfoParseHandler instances.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.mediasets.VolumeInfo;
import com.qualatia.indelible.client.mediasets.VolumeInfoParseHandler;
import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLToObjectHandler;
import com.qualatia.util.xmlserial.parsehandlers.ArrayParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.BooleanParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;

public class DiscInfoParseHandler extends XMLToObjectHandler<DiscInfo>
{
	private IntegerParseHandler discNumberHandler = new IntegerParseHandler();
	private BooleanParseHandler lastVolumeHandler = new BooleanParseHandler();
	private VolumeInfoParseHandler volumeInfoHandler = new VolumeInfoParseHandler();
	/**
	 * The array items are elements named volumeInfo, the same tag the serializer's
	 * ArraySerializeHandler uses for each item.
	 */
	private ArrayParseHandler<VolumeInfo> otherVolumeHandler = new ArrayParseHandler<VolumeInfo>(DiscInfoSerializeHandler.kVolumeInfo, new VolumeInfoParseHandler());
	
	public DiscInfoParseHandler()
	{
		XMLFieldParseInfo [] fieldMappings = new XMLFieldParseInfo[]{
				new XMLFieldParseInfo(DiscInfoSerializeHandler.kDiscNumberFieldName, discNumberHandler, false),
				new XMLFieldParseInfo(DiscInfoSerializeHandler.kLastVolumeFieldName, lastVolumeHandler, false),
				new XMLFieldParseInfo(DiscInfoSerializeHandler.kVolumeInfo, volumeInfoHandler, false),
				new XMLFieldParseInfo(DiscInfoSerializeHandler.kOtherVolumeInfo, otherVolumeHandler, false)};
		setMappings(fieldMappings);

	}

	@Override
	public DiscInfo getObject() 
	{
		return getValue();
	}
	public DiscInfo getValue()
	{
		int discNumber = discNumberHandler.getValue();
		boolean lastVolume = lastVolumeHandler.getValue();
		VolumeInfo volumeInfo = volumeInfoHandler.getValue();
		Object[] otherVolumesObjs = otherVolumeHandler.getValue();
		// A missing other-volume list becomes a zero-length array, so DiscInfo never receives null
		// for it.
		if (otherVolumesObjs == null)
			otherVolumesObjs = new Object[0];
		VolumeInfo [] otherVolumes = new VolumeInfo[otherVolumesObjs.length];
		// The array handler returns Object[], so the items are copied into a typed array.
		// arraycopy throws ArrayStoreException if any item is not a VolumeInfo.
		System.arraycopy(otherVolumesObjs, 0, otherVolumes, 0, otherVolumesObjs.length);
		DiscInfo returnInfo = new DiscInfo(discNumber, volumeInfo, lastVolume, otherVolumes);
		return returnInfo;
	}
}

/*
 * Holds one getattrlist request as five bit masks, which are fixed at construction and read back
 * through the getters. or() merges two requests mask by mask into a new instance and leaves both
 * inputs unchanged. This lets callers combine the attributes that several readers need into a
 * single call.
 */
package com.qualatia.util.macos.macosx.nativeifs;

import com.qualatia.util.BitMask;

/**
 * The five attribute bitmaps of a getattrlist request (struct attrlist): common, volume,
 * directory, file and fork attributes.
 */
public class AttrListFlags
{
	private final BitMask<MacOSXCommonAttr> commonAttrs;
	private final BitMask<MacOSXVolumeAttr> volumeAttrs;
	private final BitMask<?> dirAttrs;
	private final BitMask<MacOSXFileAttr> fileAttrs;
	private final BitMask<?> forkAttrs;

	public AttrListFlags(BitMask<MacOSXCommonAttr> commonAttrs, BitMask<MacOSXVolumeAttr> volumeAttrs, BitMask<?> dirAttrs,
			BitMask<MacOSXFileAttr> fileAttrs, BitMask<?> forkAttrs)
	{
		this.commonAttrs = commonAttrs;
		this.volumeAttrs = volumeAttrs;
		this.dirAttrs = dirAttrs;
		this.fileAttrs = fileAttrs;
		this.forkAttrs = forkAttrs;
	}

	/**
	 * The union of both requests.
	 */
	public AttrListFlags or(AttrListFlags other)
	{
		// Each mask is merged as a plain int OR. The directory and fork masks become
		// BitMask<Object> because their flag type is unknown here. Every mask of both objects must
		// be non-null, since getMask() is called on each.
		return new AttrListFlags(new BitMask<MacOSXCommonAttr>(commonAttrs.getMask() | other.commonAttrs.getMask()),
				new BitMask<MacOSXVolumeAttr>(volumeAttrs.getMask() | other.volumeAttrs.getMask()),
				new BitMask<Object>(dirAttrs.getMask() | other.dirAttrs.getMask()),
				new BitMask<MacOSXFileAttr>(fileAttrs.getMask() | other.fileAttrs.getMask()),
				new BitMask<Object>(forkAttrs.getMask() | other.forkAttrs.getMask()));
	}

	public BitMask<MacOSXCommonAttr> getCommonAttrs()
	{
		return commonAttrs;
	}

	public BitMask<MacOSXVolumeAttr> getVolumeAttrs()
	{
		return volumeAttrs;
	}

	public BitMask<?> getDirAttrs()
	{
		return dirAttrs;
	}

	public BitMask<MacOSXFileAttr> getFileAttrs()
	{
		return fileAttrs;
	}

	public BitMask<?> getForkAttrs()
	{
		return forkAttrs;
	}
}

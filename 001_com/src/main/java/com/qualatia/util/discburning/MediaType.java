/*
 * Media kinds, each with two flags: whether it is CD media and whether it can be written.
 */
package com.qualatia.util.discburning;

public enum MediaType
{
	/**
	 * Arguments are (cdMedia, writable). For example, CD-ROM is (true, false) and DVD-R is (false,
	 * true).
	 */
	kMediaTypeNone(false, false),
	kMediaTypeUnknown(false, false),
	kMediaTypeCDROM(true, false),
	kMediaTypeCDR(true, true),
	kMediaTypeCDRW(true, true),
	kMediaTypeDVDROM(false, false),
	kMediaTypeDVDR(false, true),
	kMediaTypeDVDRW(false, true),
	kMediaTypeDVDRAM(false, true),
	kMediaTypeDVDPlusR(false, true),
	kMediaTypeDVDPlusRW(false, true),
	kMediaTypeDVDPlusRDoubleLayer(false, true);

	private final boolean cdMedia, writable;

	private MediaType(boolean cdMedia, boolean writable)
	{
		this.cdMedia = cdMedia;
		this.writable = writable;
	}

	public boolean isCDMedia()
	{
		return cdMedia;
	}

	/**
	 * True for recordable and rewritable media, false for ROM media and for none/unknown.
	 */
	public boolean isWritable()
	{
		return writable;
	}
}

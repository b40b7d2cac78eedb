/*
 * Maps the C broken-down time record for JNA, including a platform-width gmtoff and a pointer to
 * the zone name.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

public class tm extends Structure<tm, tm.ByValue, tm.ByReference > {
	public int tm_sec;
	public int tm_min;
	public int tm_hour;
	public int tm_mday;
	/**
	 * Under the C convention, tm_mon runs from 0 to 11 and tm_year counts from 1900.
	 */
	public int tm_mon;
	public int tm_year;
	public int tm_wday;
	public int tm_yday;
	public int tm_isdst;
	public NativeLong tm_gmtoff;
	/**
	 * This is a raw native pointer; read the zone name with getString(0) only while that memory
	 * stays valid.
	 */
	public Pointer tm_zone;
	protected tm.ByReference newByReference() { return new tm.ByReference(); }
	protected tm.ByValue newByValue() { return new tm.ByValue(); }
	protected tm newInstance() { return new tm(); }
	public static tm[] newArray(int arrayLength) {
		return Structure.newArray(tm.class, arrayLength);
	}
	public static class ByValue extends tm implements Structure.ByValue {
		
	}
	public static class ByReference extends tm implements Structure.ByReference {
		
	};
}

/*
 * Maps the two-int C timezone record for JNA, with a constructor that fills both fields at once.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;

public class timezone extends Structure<timezone, timezone.ByValue, timezone.ByReference > {
	/**
	 * Minutes west of UTC, so zones east of UTC hold negative values; for example, UTC+2 is stored
	 * as -120.
	 */
	public int tz_minuteswest;
	public int tz_dsttime;
	public timezone() {
		super();
	}
	public timezone(int tz_minuteswest, int tz_dsttime) {
		super();
		this.tz_minuteswest = tz_minuteswest;
		this.tz_dsttime = tz_dsttime;
	}
	protected timezone.ByReference newByReference() { return new timezone.ByReference(); }
	protected timezone.ByValue newByValue() { return new timezone.ByValue(); }
	protected timezone newInstance() { return new timezone(); }
	public static timezone[] newArray(int arrayLength) {
		return Structure.newArray(timezone.class, arrayLength);
	}
	public static class ByValue extends timezone implements Structure.ByValue {
		
	}
	public static class ByReference extends timezone implements Structure.ByReference {
		
	};
}

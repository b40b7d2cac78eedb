/*
 * Maps a native seconds-plus-nanoseconds time value for JNA, which ostat embeds inline for its
 * access, modification and change times.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.NativeLong;

public class timespec extends Structure<timespec, timespec.ByValue, timespec.ByReference > {
	/**
	 * NativeLong follows the platform's C long, so the struct takes 16 bytes where long is 64 bits
	 * and 8 bytes where it is 32 bits.
	 */
	public NativeLong tv_sec;
	public NativeLong tv_nsec;
	public timespec() {
		super();
	}
	public timespec(NativeLong tv_sec, NativeLong tv_nsec) {
		super();
		this.tv_sec = tv_sec;
		this.tv_nsec = tv_nsec;
	}
	protected timespec.ByReference newByReference() { return new timespec.ByReference(); }
	protected timespec.ByValue newByValue() { return new timespec.ByValue(); }
	protected timespec newInstance() { return new timespec(); }
	public static timespec[] newArray(int arrayLength) {
		return Structure.newArray(timespec.class, arrayLength);
	}
	public static class ByValue extends timespec implements Structure.ByValue {
		
	}
	public static class ByReference extends timespec implements Structure.ByReference {
		
	};
}

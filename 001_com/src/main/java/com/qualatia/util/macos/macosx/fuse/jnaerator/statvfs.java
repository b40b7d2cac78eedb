/*
 * Maps a native filesystem statistics record for JNA, where field order and Java widths fix the
 * layout, mixing 64-bit long fields with 32-bit int counts.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;

public class statvfs extends Structure<statvfs, statvfs.ByValue, statvfs.ByReference > {
	public long f_bsize;
	public long f_frsize;
	/**
	 * These counts are signed Java ints, so one at or above 2^31 reads as negative; value &
	 * 0xFFFFFFFFL restores it, for example turning -1 into 4294967295.
	 */
	public int f_blocks;
	public int f_bfree;
	public int f_bavail;
	public int f_files;
	public int f_ffree;
	public int f_favail;
	public long f_fsid;
	public long f_flag;
	public long f_namemax;
	protected statvfs.ByReference newByReference() { return new statvfs.ByReference(); }
	protected statvfs.ByValue newByValue() { return new statvfs.ByValue(); }
	protected statvfs newInstance() { return new statvfs(); }
	public static statvfs[] newArray(int arrayLength) {
		return Structure.newArray(statvfs.class, arrayLength);
	}
	public static class ByValue extends statvfs implements Structure.ByValue {
		
	}
	public static class ByReference extends statvfs implements Structure.ByReference {
		
	};
}

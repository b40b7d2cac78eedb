/*
 * Maps a native stat-like record for JNA, where the public fields in declared order give the
 * native layout and the three timespec members sit inline.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;

public class ostat extends Structure<ostat, ostat.ByValue, ostat.ByReference > {
	public short st_dev;
	public long st_ino;
	/**
	 * Java short is signed, so a mode or id above 0x7FFF reads as negative; for example, 0x81A4
	 * reads as -32348, and value & 0xFFFF restores it.
	 */
	public short st_mode;
	public short st_nlink;
	public short st_uid;
	public short st_gid;
	public short st_rdev;
	public int st_size;
	public timespec st_atimespec;
	public timespec st_mtimespec;
	public timespec st_ctimespec;
	public int st_blksize;
	public int st_blocks;
	public int st_flags;
	public int st_gen;
	protected ostat.ByReference newByReference() { return new ostat.ByReference(); }
	protected ostat.ByValue newByValue() { return new ostat.ByValue(); }
	protected ostat newInstance() { return new ostat(); }
	public static ostat[] newArray(int arrayLength) {
		return Structure.newArray(ostat.class, arrayLength);
	}
	public static class ByValue extends ostat implements Structure.ByValue {
		
	}
	public static class ByReference extends ostat implements Structure.ByReference {
		
	};
}

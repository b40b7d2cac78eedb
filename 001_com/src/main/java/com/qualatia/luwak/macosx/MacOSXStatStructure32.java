/*
 * JNA lays the fields out in the FieldOrder given, so their order and types must match the C
 * struct exactly; a field out of place shifts every field after it.
 */
package com.qualatia.luwak.macosx;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * Darwin struct stat in the 32-bit inode layout, filled by fstat.
 */
@FieldOrder({"st_dev", "st_ino", "st_mode", "st_nlink", "st_uid", "st_gid", "st_rdev",
	"st_atime", "st_atimensec", "st_mtime", "st_mtimensec", "st_ctime", "st_ctimensec",
	"st_size", "st_blocks", "st_blksize", "st_flags", "st_gen", "st_lspare", "st_qspare"})
public class MacOSXStatStructure32 extends Structure
{
	public int st_dev;
	public int st_ino;
	// Mode and link count are 16-bit; Java's short is signed, so read st_mode & 0xFFFF for file
	// types with bit 15 set.
	public short st_mode;
	public short st_nlink;
	public int st_uid;
	public int st_gid;
	public int st_rdev;
	public NativeLong st_atime;
	public NativeLong st_atimensec;
	public NativeLong st_mtime;
	public NativeLong st_mtimensec;
	public NativeLong st_ctime;
	public NativeLong st_ctimensec;
	public long st_size;
	public long st_blocks;
	public int st_blksize;
	public int st_flags;
	public int st_gen;
	public int st_lspare;
	public long[] st_qspare = new long[2];
}

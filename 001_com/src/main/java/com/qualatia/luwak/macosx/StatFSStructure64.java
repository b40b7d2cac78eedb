/*
 * Uses fixed-width Java ints and longs only, so its layout is the same in 32- and 64-bit
 * processes; FieldOrder sets the sequence JNA follows.
 */
package com.qualatia.luwak.macosx;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * Darwin struct statfs in the 64-bit inode layout, filled by statfs$INODE64.
 */
@FieldOrder({"f_bsize", "f_iosize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree", "f_fsid", "f_owner",
	"f_type", "f_flags", "f_fssubtype", "f_fstypename", "f_mntonname", "f_mntfromname", "f_reserved"})
public class StatFSStructure64 extends Structure
{
	public int f_bsize;
	public int f_iosize;
	public long f_blocks;
	public long f_bfree;
	public long f_bavail;
	public long f_files;
	public long f_ffree;
	public int[] f_fsid = new int[2];
	public int f_owner;
	public int f_type;
	public int f_flags;
	public int f_fssubtype;
	// Fixed-size name buffers, each holding NUL-terminated text; their sizes set the struct's
	// length.
	public byte[] f_fstypename = new byte[16];
	public byte[] f_mntonname = new byte[1024];
	public byte[] f_mntfromname = new byte[1024];
	public int[] f_reserved = new int[8];
}

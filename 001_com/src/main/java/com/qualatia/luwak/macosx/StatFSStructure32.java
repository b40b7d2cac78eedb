/*
 * C longs are NativeLong, so their width follows the process; the array lengths are part of the
 * layout, since JNA sizes the struct from them, and must not change.
 */
package com.qualatia.luwak.macosx;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * Darwin struct statfs in the 32-bit inode layout, filled by statfs.
 */
@FieldOrder({"f_otype", "f_oflags", "f_bsize", "f_iosize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree",
	"f_fsid", "f_owner", "f_reserved1", "f_type", "f_flags", "f_reserved2", "f_fstypename", "f_mntonname",
	"f_mntfromname", "f_reserved3", "f_reserved4"})
public class StatFSStructure32 extends Structure
{
	public short f_otype;
	public short f_oflags;
	public NativeLong f_bsize;
	public NativeLong f_iosize;
	public NativeLong f_blocks;
	public NativeLong f_bfree;
	public NativeLong f_bavail;
	public NativeLong f_files;
	public NativeLong f_ffree;
	public int[] f_fsid = new int[2];
	public int f_owner;
	public short f_reserved1;
	public short f_type;
	public NativeLong f_flags;
	public NativeLong[] f_reserved2 = new NativeLong[2];
	// Type name and paths come back as NUL-terminated text inside these fixed arrays; bytes after
	// the terminator are not part of the name.
	public byte[] f_fstypename = new byte[15];
	public byte[] f_mntonname = new byte[90];
	public byte[] f_mntfromname = new byte[90];
	public byte f_reserved3;
	public NativeLong[] f_reserved4 = new NativeLong[4];
}

package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;

/**
 * Darwin struct stat with the 32-bit inode layout (the unsuffixed stat calls and FUSE callbacks).
 */
public class stat extends Structure<stat, stat.ByValue, stat.ByReference > {
	/// C type : dev_t
	public int st_dev;
	/// C type : ino_t (32-bit)
	public int st_ino;
	/// C type : mode_t
	public short st_mode;
	/// C type : nlink_t
	public short st_nlink;
	/// C type : uid_t
	public int st_uid;
	/// C type : gid_t
	public int st_gid;
	/// C type : dev_t
	public int st_rdev;
	/// C type : timespec
	public timespec st_atimespec;
	/// C type : timespec
	public timespec st_mtimespec;
	/// C type : timespec
	public timespec st_ctimespec;
	/// C type : off_t
	public long st_size;
	/// C type : blkcnt_t
	public long st_blocks;
	/// C type : blksize_t
	public int st_blksize;
	public int st_flags;
	public int st_gen;
	public int st_lspare;
	/// C type : __int64_t[2]
	public long[] st_qspare = new long[2];
	public stat() {
		super();
	}
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected stat newInstance() { return new stat(); }
	public static stat[] newArray(int arrayLength) {
		return Structure.newArray(stat.class, arrayLength);
	}
	public static class ByReference extends stat implements Structure.ByReference {
		
	};
	public static class ByValue extends stat implements Structure.ByValue {
		
	};
}

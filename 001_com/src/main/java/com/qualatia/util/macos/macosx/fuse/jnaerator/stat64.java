package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;

/**
 * Darwin struct stat64 (the 64-bit inode layout, with the birth time), filled by the *64 calls.
 */
public class stat64 extends Structure<stat64, stat64.ByValue, stat64.ByReference > {
	/// C type : dev_t
	public int st_dev;
	/// C type : mode_t
	public short st_mode;
	/// C type : nlink_t
	public short st_nlink;
	/// C type : __darwin_ino64_t
	public long st_ino;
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
	/// C type : timespec
	public timespec st_birthtimespec;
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
	public stat64() {
		super();
	}
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected stat64 newInstance() { return new stat64(); }
	public static stat64[] newArray(int arrayLength) {
		return Structure.newArray(stat64.class, arrayLength);
	}
	public static class ByReference extends stat64 implements Structure.ByReference {
		
	};
	public static class ByValue extends stat64 implements Structure.ByValue {
		
	};
}

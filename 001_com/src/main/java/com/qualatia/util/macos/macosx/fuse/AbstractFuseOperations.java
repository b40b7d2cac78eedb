/*
 * Declares the callback contract for a FUSE file system on macOS: a subclass implements each
 * operation, and failures are reported by throwing OSXUnixErrorException rather than by returning
 * an error code. Each instance builds its own FuseJNAGlue and hands it this object, pairing one
 * glue with one set of operations. The jnaerator structures such as fuse_file_info, stat and
 * statvfs are passed straight through. Some operations return their data, while others fill a
 * structure supplied by the caller.
 */
package com.qualatia.util.macos.macosx.fuse;

import com.qualatia.util.macos.macosx.fuse.jnaerator.flock;
import com.qualatia.util.macos.macosx.fuse.jnaerator.fuse_conn_info;
import com.qualatia.util.macos.macosx.fuse.jnaerator.fuse_file_info;
import com.qualatia.util.macos.macosx.fuse.jnaerator.setattr_x;
import com.qualatia.util.macos.macosx.fuse.jnaerator.stat;
import com.qualatia.util.macos.macosx.fuse.jnaerator.statvfs;
import com.qualatia.util.macos.macosx.unixerrors.OSXUnixErrorException;
import com.sun.jna.NativeLong;

/**
 * Every method is abstract with no default implementation, so a concrete subclass must supply all
 * of them, including both flush overloads.
 */
public abstract class AbstractFuseOperations
{
	/**
	 * Built by a field initializer, so it runs before any subclass constructor body; the glue
	 * receives this while subclass fields still hold their default values.
	 */
	FuseJNAGlue glue = new FuseJNAGlue(this);

	public abstract void access(String path, int mask) throws OSXUnixErrorException;

	public abstract long bmap(String path, int blocksize, long idx) throws OSXUnixErrorException;

	public abstract void chflags(String path, int flags) throws OSXUnixErrorException;

	public abstract void chmod(String path, short mode) throws OSXUnixErrorException;

	public abstract void chown(String path, short uid, short gid) throws OSXUnixErrorException;

	public abstract void create(String path, short mode, fuse_file_info fi) throws OSXUnixErrorException;

	public abstract void destroy();

	public abstract stat fgetattr(String path, fuse_file_info fi) throws OSXUnixErrorException;

	public abstract void flush() throws OSXUnixErrorException;

	public abstract void flush(String path, fuse_file_info fi) throws OSXUnixErrorException;

	public abstract void fsetattr_x(String path, setattr_x attr, fuse_file_info fi) throws OSXUnixErrorException;

	public abstract void fsync(String path, int isdatasync, fuse_file_info fi) throws OSXUnixErrorException;

	public abstract void fsyncdir(String path, int isdatasync, fuse_file_info fi) throws OSXUnixErrorException;

	public abstract void ftruncate(String path, long off, fuse_file_info fi) throws OSXUnixErrorException;

	public abstract stat getattr(String path) throws OSXUnixErrorException;

	/**
	 * Unlike listxattr, which returns names as a String array, this works on a byte array and size
	 * supplied by the caller and returns an int.
	 */
	public abstract int getxattr(String path, String name, byte[] value, int size) throws OSXUnixErrorException;

	public abstract void init(fuse_conn_info conn);

	public abstract void link(String path, String newpath) throws OSXUnixErrorException;

	public abstract String[] listxattr(String path) throws OSXUnixErrorException;

	public abstract void lock(String path, fuse_file_info fi, int cmd, flock locks) throws OSXUnixErrorException;

	public abstract void mkdir(String path, short mode) throws OSXUnixErrorException;

	public abstract void mknod(String path, short mode, int dev) throws OSXUnixErrorException;

	public abstract void open(String path, fuse_file_info fi) throws OSXUnixErrorException;

	public abstract void opendir(String path, fuse_file_info fi) throws OSXUnixErrorException;

	public abstract int read(String path, byte[] dest, long destOffset, fuse_file_info fi) throws OSXUnixErrorException;

	/**
	 * Returns a single FuseDirEntry per call, selected by the offset argument, rather than a whole
	 * listing.
	 */
	public abstract FuseDirEntry readdir(String path, long getNextOffsetAfter) throws OSXUnixErrorException;

	public abstract String readlink(String path) throws OSXUnixErrorException;

	public abstract void release(String path, fuse_file_info fi) throws OSXUnixErrorException;

	public abstract void releasedir(String path, fuse_file_info fi) throws OSXUnixErrorException;

	public abstract void removexattr(String path, String name) throws OSXUnixErrorException;

	public abstract void rename(String path, String newpath) throws OSXUnixErrorException;

	public abstract void rmdir(String path) throws OSXUnixErrorException;

	public abstract void setattr_x(String path, setattr_x attr) throws OSXUnixErrorException;

	/**
	 * Fills the statvfs passed in rather than returning one, unlike getattr, which returns a new
	 * stat.
	 */
	public abstract void statfs(String path, statvfs stbuf) throws OSXUnixErrorException;

	public abstract void symlink(String path, String link) throws OSXUnixErrorException;

	public abstract void truncate(String path, long size) throws OSXUnixErrorException;

	public abstract void unlink(String path) throws OSXUnixErrorException;

	public abstract int write(String path, byte[] src, long destOffset, fuse_file_info fi) throws OSXUnixErrorException;
	
	/**
	 * XTimeReturn splits Java milliseconds into seconds and nanoseconds, so setCRTime(1500) stores
	 * crtime_sec 1 and crtime_nsec 500000000.
	 */
	public abstract XTimeReturn getxtimes(String path) throws OSXUnixErrorException;

	public abstract void exchange(String path1, String path2, NativeLong options) throws OSXUnixErrorException;
}

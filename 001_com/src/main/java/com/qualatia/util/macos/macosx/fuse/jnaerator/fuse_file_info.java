package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Bits;
import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.NativeLong;

/**
 * Additional information about an open file.<br>
 * Information about open files can be saved in this structure using<br>
 * the 'fh' field.  This information will be passed to operations such<br>
 * as read/write/flush/release.  This information can also be saved in<br>
 * file handles returned by the 'open' and 'create' operations (in<br>
 * which case, it will be passed in subsequent operations but not in<br>
 * 'release').<br>
 * The following fields have meaning in the open/create operations:<br>
 * writepage: requests that write operations may be cached (write<br>
 *            operations may be queued up until file close)<br>
 * direct_io: tells the kernel to bypass its cache and pass read and<br>
 *            write operations directly to the file system<br>
 * keep_cache: requests that cached read data may be kept for this<br>
 *             file.  Does not apply to write operations.<br>
 * In the flush operation:<br>
 * flush: a dup'd file handle was closed.  There will be exactly one<br>
 *        release for each flush.
 */
public class fuse_file_info extends Structure<fuse_file_info, fuse_file_info.ByValue, fuse_file_info.ByReference > {
	/**
	 * C type : int<br>
	 * Open flags. Available in open() and release()
	 */
	public int flags;
	/**
	 * C type : long int<br>
	 * Old file handle, don't use
	 */
	public NativeLong fh_old;
	/**
	 * C type : int<br>
	 * In case of a write operation indicates if this was caused by a writepage
	 */
	public int writepage;
	/**
	 * direct_io, keep_cache, flush, padding, purge_attr and purge_ubc add up to 1+1+1+27+1+1 = 32
	 * bits, one unsigned int. Changing any width or the order moves the purge bits.
	 */
	@Bits(1)
	/// C type : unsigned int
	public byte direct_io;
	@Bits(1)
	/// C type : unsigned int
	public byte keep_cache;
	@Bits(1)
	/// C type : unsigned int
	public byte flush;
	/**
	 * padding holds no data. It keeps purge_attr and purge_ubc in the last two bits of the word.
	 */
	@Bits(27)
	/// C type : unsigned int
	public int padding;
	@Bits(1)
	/// C type : unsigned int
	public byte purge_attr;
	@Bits(1)
	/// C type : unsigned int
	public byte purge_ubc;
	/**
	 * C type : uint64_t<br>
	 * File handle.  May be filled in by filesystem in open().<br>
	 * Available in all other file operations<br>
	 * C type : uint64_t
	 */
	public long fh;
	/**
	 * C type : uint64_t<br>
	 * Lock owner id.  Available in locking operations and flush<br>
	 * C type : uint64_t
	 */
	public long lock_owner;
	/**
	 * This class has only the default constructor, so create an instance and assign fields. The
	 * 1-bit fields take only 0 or 1.
	 */
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected fuse_file_info newInstance() { return new fuse_file_info(); }
	public static fuse_file_info[] newArray(int arrayLength) {
		return Structure.newArray(fuse_file_info.class, arrayLength);
	}
	public static class ByReference extends fuse_file_info implements Structure.ByReference {
		
	};
	public static class ByValue extends fuse_file_info implements Structure.ByValue {
		
	};
}

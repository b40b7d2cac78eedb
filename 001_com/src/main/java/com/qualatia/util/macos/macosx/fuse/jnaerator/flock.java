package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;

/**
 * Field order must match the platform's struct flock. off_t maps to a 64-bit long, and reordering
 * would misplace every later field.
 */
public class flock extends Structure<flock, flock.ByValue, flock.ByReference > {
	/**
	 * C type : off_t<br>
	 * starting offset
	 */
	public long l_start;
	/**
	 * C type : off_t<br>
	 * len = 0 means until end of file
	 */
	public long l_len;
	/**
	 * C type : pid_t<br>
	 * lock owner
	 */
	public int l_pid;
	/**
	 * C type : short<br>
	 * lock type: read/write, etc.
	 */
	public short l_type;
	/**
	 * C type : short<br>
	 * type of l_start
	 */
	public short l_whence;
	public flock() {
		super();
	}
	/**
	 * @param l_start starting offset<br>
	 * C type : off_t<br>
	 * @param l_len len = 0 means until end of file<br>
	 * C type : off_t<br>
	 * @param l_pid lock owner<br>
	 * C type : pid_t<br>
	 * @param l_type lock type: read/write, etc.<br>
	 * C type : short<br>
	 * @param l_whence type of l_start<br>
	 * C type : short
	 */
	public flock(long l_start, long l_len, int l_pid, short l_type, short l_whence) {
		// l_type and l_whence are shorts, so int constants need a cast. An l_len of 0 covers
		// everything from l_start to end of file.
		super();
		this.l_start = l_start;
		this.l_len = l_len;
		this.l_pid = l_pid;
		this.l_type = l_type;
		this.l_whence = l_whence;
	}
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected flock newInstance() { return new flock(); }
	public static flock[] newArray(int arrayLength) {
		return Structure.newArray(flock.class, arrayLength);
	}
	public static class ByReference extends flock implements Structure.ByReference {
		
	};
	public static class ByValue extends flock implements Structure.ByValue {
		
	};
}

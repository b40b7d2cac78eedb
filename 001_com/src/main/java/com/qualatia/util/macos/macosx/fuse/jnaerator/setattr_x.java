package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;

public class setattr_x extends Structure<setattr_x, setattr_x.ByValue, setattr_x.ByReference > {
	/** mask specifying which of the following fields the caller wants set */
	public int valid;
	/** file mode */
	public short mode;
	/** user ID */
	public int uid;
	/** group ID */
	public int gid;
	/** file size */
	public long size;
	/** file last access time */
	public timespec acctime;
	/** file last modification time */
	public timespec modtime;
	/** file creation time (OS X only) */
	public timespec crtime;
	/** file change time (OS X only) */
	public timespec chgtime;
	/** file backup time (OS X only) */
	public timespec bkuptime;
	/**
	 * file flags (OS X only). Corresponds to chflags(2) (Though unlike chflags(2), you get a 32-bit number instead of a 16-bit number).
	 * @see chflags_callback
	 */
	public int flags;
	public setattr_x() {
		super();
	}
	/**
	 * @param flags file flags (OS X only). Corresponds to chflags(2) (Though unlike chflags(2), you get a 32-bit number instead of a 16-bit number).<br>
	 * @see chflags_callback
	 */
	public setattr_x(int valid, short mode, int uid, int gid, long size, int flags) {
		super();
		this.valid = valid;
		this.mode = mode;
		this.uid = uid;
		this.gid = gid;
		this.size = size;
		this.flags = flags;
	}
	protected setattr_x.ByReference newByReference() { return new setattr_x.ByReference(); }
	protected setattr_x.ByValue newByValue() { return new setattr_x.ByValue(); }
	protected setattr_x newInstance() { return new setattr_x(); }
	public static setattr_x[] newArray(int arrayLength) {
		return Structure.newArray(setattr_x.class, arrayLength);
	}
	public static class ByValue extends setattr_x implements Structure.ByValue {
		
	}
	public static class ByReference extends setattr_x implements Structure.ByReference {
		
	};
	/** Whether the mode bit is set in the valid mask */
	public boolean wantsMode() {
		// Each wants method tests one bit of valid. Fields whose bit is clear carry no request and
		// must be left alone. Example: valid 0x21 asks for mode and modtime only.
		return (valid & 1) != 0;
	}
	/** Whether the uid bit is set in the valid mask */
	public boolean wantsUID() {
		return (valid & 2) != 0;
	}
	/** Whether the gid bit is set in the valid mask */
	public boolean wantsGID() {
		return (valid & 4) != 0;
	}
	/** Whether the size bit is set in the valid mask */
	public boolean wantsSize() {
		return (valid & 8) != 0;
	}
	/** Whether the access time bit is set in the valid mask */
	public boolean wantsAccTime() {
		return (valid & 0x10) != 0;
	}
	/** Whether the modification time bit is set in the valid mask */
	public boolean wantsModTime() {
		return (valid & 0x20) != 0;
	}
	/** Whether the creation time bit is set in the valid mask */
	public boolean wantsCrTime() {
		// The Mac-only requests use the high bits 0x10000000 to 0x80000000, well apart from the
		// low bits 0x1 to 0x20.
		return (valid & 0x10000000) != 0;
	}
	/** Whether the change time bit is set in the valid mask */
	public boolean wantsChgTime() {
		return (valid & 0x20000000) != 0;
	}
	/** Whether the backup time bit is set in the valid mask */
	public boolean wantsBkupTime() {
		return (valid & 0x40000000) != 0;
	}
	/** Whether the flags bit is set in the valid mask */
	public boolean wantsFlags() {
		// 0x80000000 is the int sign bit, so valid is negative whenever flags are requested. The
		// mask test still works, but compare with != 0, never > 0.
		return (valid & 0x80000000) != 0;
	}
}

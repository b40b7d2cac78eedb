package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.Pointer;

/**
 * Information about the current file system operation
 */
public class fuse_context extends Structure<fuse_context, fuse_context.ByValue, fuse_context.ByReference > {
	/**
	 * C type : fuse*<br>
	 * Pointer to the fuse object<br>
	 * C type : fuse*
	 */
	public FuseLibrary.fuse fuse;
	/**
	 * C type : uid_t<br>
	 * UID of the calling process<br>
	 * C type : uid_t
	 */
	public int uid;
	/**
	 * C type : uid_t<br>
	 * GID of the calling process<br>
	 * C type : uid_t
	 */
	public int gid;
	/**
	 * C type : pid_t<br>
	 * PID of the calling process<br>
	 * C type : pid_t
	 */
	public int pid;
	/**
	 * C type : void*<br>
	 * Private filesystem data<br>
	 * C type : void*
	 */
	public Pointer private_data;
	/**
	 * Field order mirrors the native struct. With 8-byte pointers, fuse takes offsets 0 to 7 and
	 * the three ints end at 20, so alignment puts private_data at 24.
	 */
	public fuse_context() {
		super();
	}
	/**
	 * @param fuse Pointer to the fuse object<br>
	 * C type : fuse*<br>
	 * @param uid UID of the calling process<br>
	 * C type : uid_t<br>
	 * @param gid GID of the calling process<br>
	 * C type : uid_t<br>
	 * @param pid PID of the calling process<br>
	 * C type : pid_t<br>
	 * @param private_data Private filesystem data<br>
	 * C type : void*
	 */
	public fuse_context(FuseLibrary.fuse fuse, int uid, int gid, int pid, Pointer private_data) {
		super();
		// Pointer fields may be null, and JNA writes null as a null address.
		this.fuse = fuse;
		this.uid = uid;
		// uid and gid are Java ints, so ids at or above 2^31 read as negative.
		this.gid = gid;
		this.pid = pid;
		// private_data is an untyped address, so whatever reads it must know what was stored
		// there.
		this.private_data = private_data;
	}
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected fuse_context newInstance() { return new fuse_context(); }
	public static fuse_context[] newArray(int arrayLength) {
		return Structure.newArray(fuse_context.class, arrayLength);
	}
	public static class ByReference extends fuse_context implements Structure.ByReference {
		
	};
	public static class ByValue extends fuse_context implements Structure.ByValue {
		
	};
}

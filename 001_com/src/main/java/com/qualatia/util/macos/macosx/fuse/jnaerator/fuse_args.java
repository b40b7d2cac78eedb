package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.ptr.PointerByReference;

/**
 * The concept of this (opaque) structure is that users shouldn't<br>
 * need to know its contents.
 */
public class fuse_args extends Structure<fuse_args, fuse_args.ByValue, fuse_args.ByReference > {
	/// C type : int
	public int argc;
	/// C type : char**
	public PointerByReference argv;
	/// C type : int
	public int allocated;
	public fuse_args() {
		super();
	}
	/**
	 * @param argc C type : int<br>
	 * @param argv C type : char**<br>
	 * @param allocated C type : int
	 */
	public fuse_args(int argc, PointerByReference argv, int allocated) {
		// argc counts the strings reachable through argv. Keep the two in step, since the struct
		// gives no other length for argv.
		super();
		this.argc = argc;
		this.argv = argv;
		this.allocated = allocated;
	}
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected fuse_args newInstance() { return new fuse_args(); }
	public static fuse_args[] newArray(int arrayLength) {
		return Structure.newArray(fuse_args.class, arrayLength);
	}
	public static class ByReference extends fuse_args implements Structure.ByReference {
		
	};
	public static class ByValue extends fuse_args implements Structure.ByValue {
		
	};
}

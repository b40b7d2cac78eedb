package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * One entry of an option table. When templ matches an option, value is stored at byte offset
 * offset into the caller's options structure. A table ends with an entry whose templ is null.
 */
public class fuse_opt extends Structure<fuse_opt, fuse_opt.ByValue, fuse_opt.ByReference > {
	/** Can contain 'parameter format' */
	public Pointer templ;
	/** The offset to store to */
	public NativeLong offset;
	/** The value to set the variable to */
	public int value;
	public fuse_opt() {
		super();
	}
	/**
	 * @param offset The offset to store to<br>
	 * @param value The value to set the variable to
	 */
	public fuse_opt(Pointer templ, NativeLong offset, int value) {
		super();
		this.templ = templ;
		this.offset = offset;
		this.value = value;
	}
	protected fuse_opt.ByReference newByReference() { return new fuse_opt.ByReference(); }
	protected fuse_opt.ByValue newByValue() { return new fuse_opt.ByValue(); }
	protected fuse_opt newInstance() { return new fuse_opt(); }
	public static fuse_opt[] newArray(int arrayLength) {
		return Structure.newArray(fuse_opt.class, arrayLength);
	}
	public static class ByValue extends fuse_opt implements Structure.ByValue {
		
	}
	public static class ByReference extends fuse_opt implements Structure.ByReference {
		
	};
}

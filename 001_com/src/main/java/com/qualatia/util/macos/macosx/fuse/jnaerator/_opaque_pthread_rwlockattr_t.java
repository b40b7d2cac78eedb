/*
 * Maps a native struct of a platform-sized long and a 12-byte array, built empty or from values
 * and created in arrays through the runtime base.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.NativeLong;

public class _opaque_pthread_rwlockattr_t extends Structure<_opaque_pthread_rwlockattr_t, _opaque_pthread_rwlockattr_t.ByValue, _opaque_pthread_rwlockattr_t.ByReference > {
	/// C type : long int
	public NativeLong __sig;
	/// C type : char[12]
	public byte[] __opaque = new byte[12];
	public _opaque_pthread_rwlockattr_t() {
		super();
	}
	/**
	 * @param __sig C type : long int<br>
	 * @param __opaque C type : char[12]
	 */
	public _opaque_pthread_rwlockattr_t(NativeLong __sig, byte __opaque[]) {
		super();
		this.__sig = __sig;
		// Rejects any array not exactly 12 long, such as 16, so the native size stays fixed. The
		// constructor throws, so the half-filled object is never returned.
		if ((__opaque.length != this.__opaque.length)) 
			throw new IllegalArgumentException("Wrong array size !");
		this.__opaque = __opaque;
	}
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected _opaque_pthread_rwlockattr_t newInstance() { return new _opaque_pthread_rwlockattr_t(); }
	/**
	 * Delegates to the base, passing the class so it can create instances of this exact type.
	 */
	public static _opaque_pthread_rwlockattr_t[] newArray(int arrayLength) {
		return Structure.newArray(_opaque_pthread_rwlockattr_t.class, arrayLength);
	}
	public static class ByReference extends _opaque_pthread_rwlockattr_t implements Structure.ByReference {
		
	};
	public static class ByValue extends _opaque_pthread_rwlockattr_t implements Structure.ByValue {
		
	};
}

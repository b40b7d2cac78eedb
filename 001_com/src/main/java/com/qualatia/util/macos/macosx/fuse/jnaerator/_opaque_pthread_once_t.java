/*
 * Maps a native struct of a platform-sized long followed by a 4-byte array. Both constructors
 * start from the runtime base, the protected factories give blank instances of each variant, and
 * newArray asks the base for a typed array.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.NativeLong;

public class _opaque_pthread_once_t extends Structure<_opaque_pthread_once_t, _opaque_pthread_once_t.ByValue, _opaque_pthread_once_t.ByReference > {
	/// C type : long int
	public NativeLong __sig;
	/// C type : char[4]
	public byte[] __opaque = new byte[4];
	public _opaque_pthread_once_t() {
		super();
	}
	/**
	 * @param __sig C type : long int<br>
	 * @param __opaque C type : char[4]
	 */
	public _opaque_pthread_once_t(NativeLong __sig, byte __opaque[]) {
		super();
		this.__sig = __sig;
		if ((__opaque.length != this.__opaque.length)) 
			throw new IllegalArgumentException("Wrong array size !");
		// The check above keeps the length at 4, so the layout size cannot change. A byte[8]
		// throws, a null array fails on .length, and the caller's array is stored, not copied.
		this.__opaque = __opaque;
	}
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected _opaque_pthread_once_t newInstance() { return new _opaque_pthread_once_t(); }
	public static _opaque_pthread_once_t[] newArray(int arrayLength) {
		return Structure.newArray(_opaque_pthread_once_t.class, arrayLength);
	}
	public static class ByReference extends _opaque_pthread_once_t implements Structure.ByReference {
		
	};
	public static class ByValue extends _opaque_pthread_once_t implements Structure.ByValue {
		
	};
}

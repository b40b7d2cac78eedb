/*
 * Maps a native struct holding a platform-sized long, a pointer to a handler record and a 596-byte
 * array, in that field order. The value constructor stores the long and the pointer as given and
 * checks only the array length.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.NativeLong;

public class _opaque_pthread_t extends Structure<_opaque_pthread_t, _opaque_pthread_t.ByValue, _opaque_pthread_t.ByReference > {
	/// C type : long int
	public NativeLong __sig;
	/// C type : __darwin_pthread_handler_rec*
	public com.qualatia.util.macos.macosx.fuse.jnaerator.__darwin_pthread_handler_rec.ByReference __cleanup_stack;
	/// C type : char[596]
	public byte[] __opaque = new byte[596];
	public _opaque_pthread_t() {
		super();
	}
	/**
	 * @param __sig C type : long int<br>
	 * @param __cleanup_stack C type : __darwin_pthread_handler_rec*<br>
	 * @param __opaque C type : char[596]
	 */
	public _opaque_pthread_t(NativeLong __sig, com.qualatia.util.macos.macosx.fuse.jnaerator.__darwin_pthread_handler_rec.ByReference __cleanup_stack, byte __opaque[]) {
		super();
		this.__sig = __sig;
		this.__cleanup_stack = __cleanup_stack;
		// A 596-element array is required. A 512-element one, for example, throws after __sig and
		// __cleanup_stack are already assigned.
		if ((__opaque.length != this.__opaque.length)) 
			throw new IllegalArgumentException("Wrong array size !");
		this.__opaque = __opaque;
	}
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected _opaque_pthread_t newInstance() { return new _opaque_pthread_t(); }
	public static _opaque_pthread_t[] newArray(int arrayLength) {
		return Structure.newArray(_opaque_pthread_t.class, arrayLength);
	}
	public static class ByReference extends _opaque_pthread_t implements Structure.ByReference {
		
	};
	public static class ByValue extends _opaque_pthread_t implements Structure.ByValue {
		
	};
}

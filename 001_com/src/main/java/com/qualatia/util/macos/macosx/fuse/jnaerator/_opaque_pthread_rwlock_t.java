/*
 * Maps a native struct of a platform-sized long and a 124-byte array. The value constructor guards
 * the array size, and newArray delegates to the base.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.NativeLong;

public class _opaque_pthread_rwlock_t extends Structure<_opaque_pthread_rwlock_t, _opaque_pthread_rwlock_t.ByValue, _opaque_pthread_rwlock_t.ByReference > {
	/// C type : long int
	public NativeLong __sig;
	/// C type : char[124]
	public byte[] __opaque = new byte[124];
	public _opaque_pthread_rwlock_t() {
		super();
	}
	/**
	 * @param __sig C type : long int<br>
	 * @param __opaque C type : char[124]
	 */
	public _opaque_pthread_rwlock_t(NativeLong __sig, byte __opaque[]) {
		super();
		this.__sig = __sig;
		// Only a 124-element array keeps the layout at the size the field initializer declares.
		// Any other length, such as 123, throws before the field is replaced.
		if ((__opaque.length != this.__opaque.length)) 
			throw new IllegalArgumentException("Wrong array size !");
		this.__opaque = __opaque;
	}
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected _opaque_pthread_rwlock_t newInstance() { return new _opaque_pthread_rwlock_t(); }
	public static _opaque_pthread_rwlock_t[] newArray(int arrayLength) {
		return Structure.newArray(_opaque_pthread_rwlock_t.class, arrayLength);
	}
	/**
	 * Adds no fields, so it shares the parent's layout and differs only in the marker interface it
	 * implements.
	 */
	public static class ByReference extends _opaque_pthread_rwlock_t implements Structure.ByReference {
		
	};
	public static class ByValue extends _opaque_pthread_rwlock_t implements Structure.ByValue {
		
	};
}

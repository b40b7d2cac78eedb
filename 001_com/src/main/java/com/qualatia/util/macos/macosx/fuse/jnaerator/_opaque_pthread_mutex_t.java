/*
 * Mirrors the pthread mutex as a signature word followed by 40 opaque bytes, which matches
 * __PTHREAD_MUTEX_SIZE__ in TimeLibrary. __local_sem_t embeds it inline as its lock, and the
 * nested classes select by-value or by-reference passing.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.NativeLong;

public class _opaque_pthread_mutex_t extends
		Structure<_opaque_pthread_mutex_t, _opaque_pthread_mutex_t.ByValue, _opaque_pthread_mutex_t.ByReference> {
	/**
	 * A NativeLong takes the size of the platform's C long, 4 or 8 bytes, so the offset of
	 * __opaque depends on the platform.
	 */
	public NativeLong __sig;
	public byte[] __opaque = new byte[40];

	public _opaque_pthread_mutex_t() {
		super();
	}

	/**
	 * Accepts only a 40-byte array, so new byte[32] throws IllegalArgumentException; the caller's
	 * array is kept without copying.
	 */
	public _opaque_pthread_mutex_t(NativeLong __sig, byte[] __opaque) {
		super();
		this.__sig = __sig;
		if (__opaque.length != this.__opaque.length)
			throw new java.lang.IllegalArgumentException("Wrong array size !");
		this.__opaque = __opaque;
	}

	protected ByReference newByReference() {
		return new ByReference();
	}

	protected ByValue newByValue() {
		return new ByValue();
	}

	protected _opaque_pthread_mutex_t newInstance() {
		return new _opaque_pthread_mutex_t();
	}

	public static _opaque_pthread_mutex_t[] newArray(int arrayLength) {
		return Structure.newArray(_opaque_pthread_mutex_t.class, arrayLength);
	}

	public static class ByReference extends _opaque_pthread_mutex_t implements
			Structure.ByReference {
	};

	public static class ByValue extends _opaque_pthread_mutex_t implements
			Structure.ByValue {
	};
};

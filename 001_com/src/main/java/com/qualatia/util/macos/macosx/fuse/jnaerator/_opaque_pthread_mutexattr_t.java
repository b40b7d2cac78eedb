/*
 * Mirrors the pthread mutex-attribute object as a signature word followed by 8 opaque bytes, which
 * matches __PTHREAD_MUTEXATTR_SIZE__ in TimeLibrary. The runtime Structure base uses the factory
 * overrides to build by-value, by-reference and array forms.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.NativeLong;

public class _opaque_pthread_mutexattr_t
		extends
		Structure<_opaque_pthread_mutexattr_t, _opaque_pthread_mutexattr_t.ByValue, _opaque_pthread_mutexattr_t.ByReference> {
	public NativeLong __sig;
	/**
	 * This length has to equal __PTHREAD_MUTEXATTR_SIZE__, since it fixes the native size of the
	 * structure.
	 */
	public byte[] __opaque = new byte[8];

	public _opaque_pthread_mutexattr_t() {
		super();
	}

	/**
	 * Only an 8-byte array passes the check; new byte[4] throws IllegalArgumentException, and a
	 * null array fails at the length read.
	 */
	public _opaque_pthread_mutexattr_t(NativeLong __sig, byte[] __opaque) {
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

	protected _opaque_pthread_mutexattr_t newInstance() {
		return new _opaque_pthread_mutexattr_t();
	}

	public static _opaque_pthread_mutexattr_t[] newArray(int arrayLength) {
		return Structure.newArray(_opaque_pthread_mutexattr_t.class, arrayLength);
	}

	public static class ByReference extends _opaque_pthread_mutexattr_t implements
			Structure.ByReference {
	};

	public static class ByValue extends _opaque_pthread_mutexattr_t implements
			Structure.ByValue {
	};
};

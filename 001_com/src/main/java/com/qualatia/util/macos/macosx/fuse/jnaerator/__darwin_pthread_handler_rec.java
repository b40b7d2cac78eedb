/*
 * Mirrors a native record that holds a cleanup routine, its argument and a pointer to the next
 * record, so records chain into a singly linked list. JNA lays the fields out in native memory.
 * The factory overrides let the runtime Structure base create by-value, by-reference and plain
 * instances of this type, and arrays of it.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public class __darwin_pthread_handler_rec extends
		Structure<__darwin_pthread_handler_rec, __darwin_pthread_handler_rec.ByValue, __darwin_pthread_handler_rec.ByReference> {
	public static interface __routine_callback extends Callback {
		public void apply(Pointer arg);
	};
	/**
	 * JNA turns this callback into a native function pointer, so keep a Java reference to it for
	 * as long as native code may call it, or it can be garbage collected.
	 */
	public __routine_callback __routine;
	public Pointer __arg;
	/**
	 * Typed as ByReference so the field is a pointer to the next record rather than an embedded
	 * copy.
	 */
	public __darwin_pthread_handler_rec.ByReference __next;

	public __darwin_pthread_handler_rec() {
		super();
	}

	public __darwin_pthread_handler_rec(__routine_callback __routine, Pointer __arg, __darwin_pthread_handler_rec.ByReference __next) {
		super();
		this.__routine = __routine;
		this.__arg = __arg;
		this.__next = __next;
	}

	protected ByReference newByReference() {
		return new ByReference();
	}

	protected ByValue newByValue() {
		return new ByValue();
	}

	protected __darwin_pthread_handler_rec newInstance() {
		return new __darwin_pthread_handler_rec();
	}

	public static __darwin_pthread_handler_rec[] newArray(int arrayLength) {
		return Structure.newArray(__darwin_pthread_handler_rec.class, arrayLength);
	}

	public static class ByReference extends __darwin_pthread_handler_rec implements
			Structure.ByReference {
	};

	public static class ByValue extends __darwin_pthread_handler_rec implements
			Structure.ByValue {
	};
};

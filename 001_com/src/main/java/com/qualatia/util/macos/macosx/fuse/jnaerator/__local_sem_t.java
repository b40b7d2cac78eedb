/*
 * Mirrors a native counting semaphore: a count guarded by an embedded mutex and condition
 * variable. The nested structures sit inline, so this structure's size includes their full opaque
 * layouts.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;

public class __local_sem_t extends
		Structure<__local_sem_t, __local_sem_t.ByValue, __local_sem_t.ByReference> {
	public int count;
	public _opaque_pthread_mutex_t count_lock;
	public _opaque_pthread_cond_t count_cond;

	public __local_sem_t() {
		super();
	}

	/**
	 * Stores the given mutex and condition objects themselves rather than copies, so later changes
	 * to them show through this record.
	 */
	public __local_sem_t(int count, _opaque_pthread_mutex_t count_lock, _opaque_pthread_cond_t count_cond) {
		super();
		this.count = count;
		this.count_lock = count_lock;
		this.count_cond = count_cond;
	}

	protected ByReference newByReference() {
		return new ByReference();
	}

	protected ByValue newByValue() {
		return new ByValue();
	}

	protected __local_sem_t newInstance() {
		return new __local_sem_t();
	}

	public static __local_sem_t[] newArray(int arrayLength) {
		return Structure.newArray(__local_sem_t.class, arrayLength);
	}

	public static class ByReference extends __local_sem_t implements
			Structure.ByReference {
	};

	public static class ByValue extends __local_sem_t implements
			Structure.ByValue {
	};
};

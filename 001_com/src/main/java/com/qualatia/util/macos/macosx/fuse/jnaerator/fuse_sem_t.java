/*
 * Maps a native semaphore record for JNA as an int id followed by a union whose only declared
 * member is local. The union's constructor selects that member with setType, so JNA knows which
 * layout to read and write. Each type's new* factories return its matching plain, ByValue or
 * ByReference subclass, and newArray hands its own class to the base helper.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.pelrozo.lang.jnaerator.runtime.Union;

public class fuse_sem_t extends Structure<fuse_sem_t, fuse_sem_t.ByValue, fuse_sem_t.ByReference > {
	public int id;
	/**
	 * Embedded inline after id, so its size and alignment shape the rest of the native layout.
	 */
	public __data_union __data;
	public fuse_sem_t() {
		super();
	}
	public fuse_sem_t(int id, __data_union __data) {
		super();
		this.id = id;
		this.__data = __data;
	}
	protected fuse_sem_t.ByReference newByReference() { return new fuse_sem_t.ByReference(); }
	protected fuse_sem_t.ByValue newByValue() { return new fuse_sem_t.ByValue(); }
	protected fuse_sem_t newInstance() { return new fuse_sem_t(); }
	public static fuse_sem_t[] newArray(int arrayLength) {
		return Structure.newArray(fuse_sem_t.class, arrayLength);
	}
	public static class ByValue extends fuse_sem_t implements Structure.ByValue {
		
	}
	public static class ByReference extends fuse_sem_t implements Structure.ByReference {
		
	};
	public static class __data_union extends Union<__data_union, __data_union.ByValue, __data_union.ByReference > {
		public __local_sem_t local;
		public __data_union() {
			super();
		}
		public __data_union(__local_sem_t local) {
			super();
			this.local = local;
			// Without setType, a JNA Union has no active member, so local would not be synced with
			// native memory.
			this.setType(__local_sem_t.class);
		}
		protected ByReference newByReference() { return new ByReference(); }
		protected ByValue newByValue() { return new ByValue(); }
		protected __data_union newInstance() { return new __data_union(); }
		public static __data_union[] newArray(int arrayLength) {
			return Union.newArray(__data_union.class, arrayLength);
		}
		public static class ByValue extends __data_union implements Structure.ByValue {}
		;
		public static class ByReference extends __data_union implements Structure.ByReference {}
		;
	}
}

package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class fuse_module extends Structure<fuse_module, fuse_module.ByValue, fuse_module.ByReference > {
	/// C type : char*
	public Pointer name;
	/// C type : FUSE_FACTORY_PROTO*
	public factory_callback factory;
	/// C type : fuse_module*
	public ByReference next;
	/// C type : fusemod_so*
	public FuseLibrary.fusemod_so so;
	/// C type : int
	public int ctr;
	public fuse_module() {
		super();
	}
	/**
	 * @param name C type : char*<br>
	 * @param factory C type : FUSE_FACTORY_PROTO*<br>
	 * @param next C type : fuse_module*<br>
	 * @param so C type : fusemod_so*<br>
	 * @param ctr C type : int
	 */
	public fuse_module(Pointer name, factory_callback factory, ByReference next, FuseLibrary.fusemod_so so, int ctr) {
		super();
		this.name = name;
		// JNA keeps a callback usable only while the Java object stays reachable. Hold a reference
		// to factory for as long as native code may call it.
		this.factory = factory;
		// next points to another fuse_module and forms a chain that a null next ends. A by-value
		// field of the same type could not be laid out, because it would contain itself.
		this.next = next;
		this.so = so;
		this.ctr = ctr;
	}
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected fuse_module newInstance() { return new fuse_module(); }
	public static fuse_module[] newArray(int arrayLength) {
		return Structure.newArray(fuse_module.class, arrayLength);
	}
	public static interface factory_callback extends Callback {
		FuseLibrary.fuse_fs apply(fuse_args args, PointerByReference op);
	};
	public static class ByReference extends fuse_module implements Structure.ByReference {
		
	};
	public static class ByValue extends fuse_module implements Structure.ByValue {
		
	};
}

/*
 * Declares a JNA structure with no fields, so its instances carry no data; the class supplies only
 * the factory hooks and a typed newArray.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;

public class itimerval extends Structure<itimerval, itimerval.ByValue, itimerval.ByReference > {
	public itimerval() {
		super();
	}
	protected itimerval.ByReference newByReference() { return new itimerval.ByReference(); }
	protected itimerval.ByValue newByValue() { return new itimerval.ByValue(); }
	protected itimerval newInstance() { return new itimerval(); }
	/**
	 * Passes this class to the base newArray, so callers get a typed array of the requested
	 * length.
	 */
	public static itimerval[] newArray(int arrayLength) {
		return Structure.newArray(itimerval.class, arrayLength);
	}
	public static class ByValue extends itimerval implements Structure.ByValue {
		
	}
	public static class ByReference extends itimerval implements Structure.ByReference {
		
	};
}

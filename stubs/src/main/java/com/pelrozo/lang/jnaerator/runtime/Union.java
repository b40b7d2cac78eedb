// Stand-in for the JNAerator runtime's union base (served under another package, before JNA 5). JNA's
// Union already lists every public field as its order; the active member is picked with setType.
package com.pelrozo.lang.jnaerator.runtime;

public abstract class Union<S extends Union<S, V, R>, V extends S, R extends S> extends com.sun.jna.Union
{
	protected abstract S newInstance();
	protected abstract V newByValue();
	protected abstract R newByReference();

	public static <T extends com.sun.jna.Structure> T[] newArray(Class<T> unionClass, int arrayLength)
	{
		return Structure.newArray(unionClass, arrayLength);
	}
}

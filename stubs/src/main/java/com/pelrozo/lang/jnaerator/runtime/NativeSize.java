// Stand-in for the JNAerator runtime's size_t (served under another package, before JNA 5): an
// unsigned integer of the platform's pointer size.
package com.pelrozo.lang.jnaerator.runtime;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;

public class NativeSize extends IntegerType
{
	private static final long serialVersionUID = 1L;
	public static final int SIZE = Native.SIZE_T_SIZE;

	public NativeSize()
	{
		this(0);
	}

	public NativeSize(long value)
	{
		super(SIZE, value, true);
	}
}

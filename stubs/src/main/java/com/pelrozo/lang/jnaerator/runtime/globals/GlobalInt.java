// Stand-in for the JNAerator runtime's C global int (served under another package): reads and
// writes an exported int variable of a native library.
package com.pelrozo.lang.jnaerator.runtime.globals;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

public class GlobalInt
{
	private final Pointer address;

	public GlobalInt(NativeLibrary library, String... symbols)
	{
		Pointer found = null;
		for (String symbol : symbols)
		{
			try
			{
				found = library.getGlobalVariableAddress(symbol);
				break;
			}
			catch (UnsatisfiedLinkError e)
			{
				// try the next name
			}
		}
		if (found == null)
			throw new UnsatisfiedLinkError("None of " + String.join(", ", symbols) + " in " + library.getName());
		address = found;
	}

	public int get()
	{
		return address.getInt(0);
	}

	public void set(int value)
	{
		address.setInt(0, value);
	}
}

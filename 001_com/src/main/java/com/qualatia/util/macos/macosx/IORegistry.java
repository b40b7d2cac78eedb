/*
 * Gives Java access to the I/O Kit registry by binding IOKit and CoreFoundation through JNA, in
 * one instance built on first use. lookupByIORegPath turns a registry path into a numeric object
 * handle and wraps it in an IORegistryEntry. That entry makes its later native calls through this
 * instance's ioKit and coreFoundation fields, and decodes the fixed-size name buffers they fill
 * with nameString.
 */
package com.qualatia.util.macos.macosx;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * The I/O Kit registry of the machine, through IOKit and CoreFoundation.
 */
public class IORegistry
{
	static final String kIOServicePlane = "IOService";
	/**
	 * CoreFoundation's UTF-8 encoding code, used both when a CFString key is made and when a
	 * string value is read back.
	 */
	static final int kCFStringEncodingUTF8 = 0x08000100;
	private static IORegistry registry;

	interface IOKit extends Library
	{
		int IORegistryEntryFromPath(int masterPort, String path);
		int IORegistryEntryGetChildIterator(int entry, String plane, IntByReference iterator);
		int IOIteratorNext(int iterator);
		int IORegistryEntryGetName(int entry, byte [] name);
		int IOObjectGetClass(int object, byte [] className);
		Pointer IORegistryEntryCreateCFProperty(int entry, Pointer key, Pointer allocator, int options);
		int IOObjectRelease(int object);
	}

	interface CoreFoundation extends Library
	{
		Pointer CFStringCreateWithCString(Pointer allocator, String string, int encoding);
		NativeLong CFGetTypeID(Pointer cf);
		NativeLong CFStringGetTypeID();
		byte CFStringGetCString(Pointer string, byte [] buffer, NativeLong bufferSize, int encoding);
		void CFRelease(Pointer cf);
	}

	final IOKit ioKit;
	final CoreFoundation coreFoundation;

	private IORegistry()
	{
		ioKit = Native.load("IOKit", IOKit.class);
		coreFoundation = Native.load("CoreFoundation", CoreFoundation.class);
	}

	/**
	 * Synchronized, so two threads calling at once cannot each build an instance and load the
	 * libraries twice.
	 */
	public static synchronized IORegistry getIORegistry()
	{
		if (registry == null)
			registry = new IORegistry();
		return registry;
	}

	/**
	 * The entry at an I/O Registry path ("IOService:/..."); null if there is none.
	 */
	public IORegistryEntry lookupByIORegPath(String ioRegPath)
	{
		int entry = ioKit.IORegistryEntryFromPath(0, ioRegPath);
		// A handle of 0 is the null object, which IORegistryEntryFromPath gives when nothing is at
		// the path.
		if (entry == 0)
			return null;
		return new IORegistryEntry(this, entry);
	}

	/**
	 * The C string in a 128-byte io_name_t.
	 */
	static String nameString(byte [] name)
	{
		// Stops at the first zero byte or at the array end: {'a','b',0,...} gives "ab", and a
		// buffer with no zero byte is decoded whole.
		int len = 0;
		while (len < name.length && name[len] != 0)
			len++;
		return new String(name, 0, len, java.nio.charset.StandardCharsets.UTF_8);
	}
}

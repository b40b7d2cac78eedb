package com.qualatia.util.macos.macosx;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;

/**
 * One entry of the I/O Kit registry.
 */
public class IORegistryEntry
{
	private final IORegistry registry;
	private final int entry;

	IORegistryEntry(IORegistry registry, int entry)
	{
		this.registry = registry;
		this.entry = entry;
	}

	private String getName()
	{
		byte [] name = new byte[128];
		if (registry.ioKit.IORegistryEntryGetName(entry, name) != 0)
			return null;
		return IORegistry.nameString(name);
	}

	private String getClassName()
	{
		byte [] className = new byte[128];
		if (registry.ioKit.IOObjectGetClass(entry, className) != 0)
			return null;
		return IORegistry.nameString(className);
	}

	/**
	 * The children in the service plane.
	 */
	public IORegistryEntry[] getChildren()
	{
		return getChildren(IORegistry.kIOServicePlane);
	}

	/**
	 * The children in plane; null if they can't be listed.
	 */
	public IORegistryEntry[] getChildren(String plane)
	{
		IntByReference iterator = new IntByReference();
		if (registry.ioKit.IORegistryEntryGetChildIterator(entry, plane, iterator) != 0)
			return null;
		ArrayList<IORegistryEntry> children = new ArrayList<IORegistryEntry>();
		int child;
		while ((child = registry.ioKit.IOIteratorNext(iterator.getValue())) != 0)
			children.add(new IORegistryEntry(registry, child));
		registry.ioKit.IOObjectRelease(iterator.getValue());
		return children.toArray(new IORegistryEntry[children.size()]);
	}

	/**
	 * The first child in plane whose class or name is name; null if none.
	 */
	public IORegistryEntry getChildByName(String plane, String name)
	{
		IORegistryEntry [] children = getChildren(plane);
		if (children == null)
			return null;
		for (IORegistryEntry curChild : children)
		{
			if (name.equals(curChild.getClassName()) || name.equals(curChild.getName()))
				return curChild;
		}
		return null;
	}

	/**
	 * A string property; null if the entry has no such property or it is not a string.
	 */
	public String getProperty(String key)
	{
		IORegistry.CoreFoundation cf = registry.coreFoundation;
		Pointer cfKey = cf.CFStringCreateWithCString(null, key, IORegistry.kCFStringEncodingUTF8);
		Pointer value = registry.ioKit.IORegistryEntryCreateCFProperty(entry, cfKey, null, 0);
		cf.CFRelease(cfKey);
		if (value == null)
			return null;
		try
		{
			if (cf.CFGetTypeID(value).longValue() != cf.CFStringGetTypeID().longValue())
				return null;
			byte [] buffer = new byte[1024];
			if (cf.CFStringGetCString(value, buffer, new NativeLong(buffer.length), IORegistry.kCFStringEncodingUTF8) == 0)
				return null;
			return IORegistry.nameString(buffer);
		}
		finally
		{
			cf.CFRelease(value);
		}
	}
}

/*
 * Turns the JVM's os.arch string into one of a few processor families, with kUnknown for null or
 * any value that matches no test.
 */
package com.qualatia.util;

public enum ProcessorType
{
	kX86,
	kX86_64,
	kPowerPC,
	kARM,
	kARM64,
	kUnknown;

	/**
	 * Maps a JVM os.arch value (e.g. "amd64", "aarch64", "ppc") to a processor type.
	 */
	public static ProcessorType getProcessorType(String osArch)
	{
		if (osArch == null)
			return kUnknown;
		String arch = osArch.trim().toLowerCase(java.util.Locale.ROOT);
		if (arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x86-64"))
			return kX86_64;
		if (arch.equals("x86") || arch.equals("i386") || arch.equals("i486") || arch.equals("i586") || arch.equals("i686"))
			return kX86;
		if (arch.equals("aarch64") || arch.equals("arm64"))
			return kARM64;
		// This runs after the aarch64/arm64 test, so "arm64" gives kARM64 while a name like
		// "armv7l" gives kARM.
		if (arch.startsWith("arm"))
			return kARM;
		if (arch.startsWith("ppc") || arch.startsWith("powerpc"))
			return kPowerPC;
		return kUnknown;
	}
}

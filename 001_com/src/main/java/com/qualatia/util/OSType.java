/*
 * Operating system families, one enum constant for each.
 */
package com.qualatia.util;

public enum OSType
{
	kMacOSX,
	kWindows,
	kLinux,
	kSolaris,
	kAIX,
	kBSD
}

package com.qualatia.luwak.macosx;

import com.qualatia.luwak.Stat;

/**
 * Darwin struct stat in the 64-bit inode layout, filled by fstat$INODE64; the same layout as Stat.
 */
public class MacOSXStatStructure64 extends Stat
{
}

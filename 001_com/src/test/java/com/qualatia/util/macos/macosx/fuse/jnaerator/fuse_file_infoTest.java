/*
 * Checks fuse_file_info's native size and field offsets, and how its one-bit flags pack into one
 * 32-bit word on both write() and read().
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import static org.junit.Assert.assertEquals;

import com.sun.jna.NativeLong;

import org.junit.Test;

public class fuse_file_infoTest
{
	/**
	 * Fields lie in declaration order (flags, fh_old, writepage, the bit-field word, fh,
	 * lock_owner) and the six @Bits fields share one 32-bit word, first bit lowest.
	 */
	@Test
	public void fieldOrderAndBitsFollowTheDeclaration()
	{
		fuse_file_info info = new fuse_file_info();
		int longSize = NativeLong.SIZE;
		// With 8-byte longs, fh_old is aligned to offset 8, writepage sits at 16 and the bit word
		// at 20; with 4-byte longs these fall at 4, 8 and 12.
		int bitsOffset = longSize == 8 ? 20 : 12;
		assertEquals(longSize == 8 ? 40 : 32, info.size());
		info.flags = 2;
		info.fh_old = new NativeLong(3);
		info.writepage = 4;
		info.direct_io = 1;
		info.flush = 1;
		info.purge_ubc = 1;
		info.fh = 0x1122334455667788L;
		info.lock_owner = 9;
		info.write();
		assertEquals(2, info.getPointer().getInt(0));
		assertEquals(4, info.getPointer().getInt(bitsOffset - 4));
		// direct_io is bit 0, flush is bit 2 and purge_ubc is bit 31.
		assertEquals(1 | 4 | (1 << 31), info.getPointer().getInt(bitsOffset));
		assertEquals(0x1122334455667788L, info.getPointer().getLong(bitsOffset + 4));
		assertEquals(9, info.getPointer().getLong(bitsOffset + 12));

		info.getPointer().setInt(bitsOffset, 2 | (1 << 30));
		info.read();
		assertEquals(0, info.direct_io);
		assertEquals(1, info.keep_cache);
		assertEquals(1, info.purge_attr);
		assertEquals(0, info.purge_ubc);
		assertEquals(0x1122334455667788L, info.fh);
	}
}

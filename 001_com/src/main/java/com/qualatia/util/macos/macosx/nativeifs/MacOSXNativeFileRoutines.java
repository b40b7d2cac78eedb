package com.qualatia.util.macos.macosx.nativeifs;

import com.qualatia.util.BitMask;
import com.qualatia.util.macos.macosx.unixerrors.OSXUnixErrorException;
import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

/**
 * The libc file calls of Mac OS X that Java lacks: link/unlink, lstat, getattrlist/setattrlist
 * and statfs/getfsstat. Failures come back as OSXUnixErrorException with the errno.
 */
public class MacOSXNativeFileRoutines
{
	/**
	 * Don't follow a symbolic link at the end of the path.
	 */
	public static final int FSOPT_NOFOLLOW = 0x00000001;
	public static final int MNT_NOWAIT = 2;
	/**
	 * Size of the 64-bit inode struct statfs.
	 */
	public static final int kStatFSSize = 2168;

	interface LibC extends Library
	{
		int link(String existing, String newName) throws LastErrorException;
		int unlink(String path) throws LastErrorException;
		int lstat(String path, byte [] statBuf) throws LastErrorException;
		int getattrlist(String path, byte [] attrList, byte [] attrBuf, NativeLong attrBufSize, int options) throws LastErrorException;
		int setattrlist(String path, byte [] attrList, byte [] attrBuf, NativeLong attrBufSize, int options) throws LastErrorException;
		int statfs(String path, byte [] statFSBuf) throws LastErrorException;
		int getfsstat(byte [] statFSBufs, int bufSize, int flags) throws LastErrorException;
	}

	private static LibC libc;

	/**
	 * On x86_64 the plain statfs calls use the old 32-bit inode struct; their "64" variants give
	 * the layout that arm64 has under the plain names.
	 */
	private static synchronized LibC getLibC()
	{
		if (libc == null)
		{
			final boolean x86 = !System.getProperty("os.arch").contains("aarch64");
			libc = Native.load("c", LibC.class, Collections.singletonMap(Library.OPTION_FUNCTION_MAPPER,
					(com.sun.jna.FunctionMapper)(library, method) ->
						(x86 && (method.getName().equals("statfs") || method.getName().equals("getfsstat"))) ? method.getName()+"64" : method.getName()));
		}
		return libc;
	}

	public void link(String existingPath, String newPath) throws OSXUnixErrorException
	{
		try
		{
			getLibC().link(existingPath, newPath);
		}
		catch (LastErrorException e)
		{
			throw new OSXUnixErrorException(e.getErrorCode(), "link "+existingPath+" to "+newPath+" failed with error "+e.getErrorCode());
		}
	}

	public void unlink(String path) throws OSXUnixErrorException
	{
		try
		{
			getLibC().unlink(path);
		}
		catch (LastErrorException e)
		{
			throw new OSXUnixErrorException(e.getErrorCode(), "unlink "+path+" failed with error "+e.getErrorCode());
		}
	}

	/**
	 * Fills statBuf (StatStructure.getBufferSize() bytes) for path, not following a final link.
	 * Returns 0, or the errno.
	 */
	public int lstat(String path, byte [] statBuf)
	{
		try
		{
			getLibC().lstat(path, statBuf);
			return 0;
		}
		catch (LastErrorException e)
		{
			return e.getErrorCode();
		}
	}

	/**
	 * A struct attrlist: bitmapcount 5, reserved, then the five bitmaps. Null masks are empty.
	 */
	private static byte [] makeAttrList(BitMask<?> commonAttrs, BitMask<?> volumeAttrs, BitMask<?> dirAttrs, BitMask<?> fileAttrs, BitMask<?> forkAttrs)
	{
		ByteBuffer attrList = ByteBuffer.allocate(24).order(ByteOrder.nativeOrder());
		attrList.putShort((short)5);
		attrList.putShort((short)0);
		for (BitMask<?> curMask : new BitMask<?>[]{commonAttrs, volumeAttrs, dirAttrs, fileAttrs, forkAttrs})
			attrList.putInt(curMask == null ? 0 : curMask.getMask());
		return attrList.array();
	}

	/**
	 * Reads the requested attributes of path into attrBuf. Volume attributes need the path of the
	 * volume's root; ATTR_VOL_INFO is added for them.
	 */
	public void getattrlist(String path, byte [] attrBuf, BitMask<MacOSXCommonAttr> commonAttrs, BitMask<MacOSXVolumeAttr> volumeAttrs,
			BitMask<?> dirAttrs, BitMask<MacOSXFileAttr> fileAttrs, BitMask<?> forkAttrs, int options) throws OSXUnixErrorException
	{
		if (volumeAttrs != null && volumeAttrs.getMask() != 0)
			volumeAttrs = new BitMask<MacOSXVolumeAttr>(volumeAttrs.getMask() | MacOSXVolumeAttr.ATTR_VOL_INFO.getAttrBitMask());
		try
		{
			getLibC().getattrlist(path, makeAttrList(commonAttrs, volumeAttrs, dirAttrs, fileAttrs, forkAttrs), attrBuf, new NativeLong(attrBuf.length), options);
		}
		catch (LastErrorException e)
		{
			throw new OSXUnixErrorException(e.getErrorCode(), "getattrlist "+path+" failed with error "+e.getErrorCode());
		}
	}

	public void getattrlist(String path, byte [] attrBuf, AttrListFlags flags, int options) throws OSXUnixErrorException
	{
		getattrlist(path, attrBuf, flags.getCommonAttrs(), flags.getVolumeAttrs(), flags.getDirAttrs(), flags.getFileAttrs(), flags.getForkAttrs(), options);
	}

	/**
	 * Sets the common attributes in commonAttrs from the first attrBufLen bytes of attrBuf, packed
	 * in bit order with no length word.
	 */
	public void setattrlist(String path, byte [] attrBuf, int attrBufLen, BitMask<MacOSXCommonAttr> commonAttrs, int options) throws OSXUnixErrorException
	{
		try
		{
			getLibC().setattrlist(path, makeAttrList(commonAttrs, null, null, null, null), attrBuf, new NativeLong(attrBufLen), options);
		}
		catch (LastErrorException e)
		{
			throw new OSXUnixErrorException(e.getErrorCode(), "setattrlist "+path+" failed with error "+e.getErrorCode());
		}
	}

	/**
	 * The statfs of the file system holding path, kStatFSSize bytes.
	 */
	public byte [] statfs(String path) throws OSXUnixErrorException
	{
		byte [] statFSBuf = new byte[kStatFSSize];
		try
		{
			getLibC().statfs(path, statFSBuf);
		}
		catch (LastErrorException e)
		{
			throw new OSXUnixErrorException(e.getErrorCode(), "statfs "+path+" failed with error "+e.getErrorCode());
		}
		return statFSBuf;
	}

	/**
	 * The statfs of every mounted file system, kStatFSSize bytes apiece.
	 */
	public byte [][] getfsstat() throws OSXUnixErrorException
	{
		try
		{
			int numMounted = getLibC().getfsstat(null, 0, MNT_NOWAIT);
			byte [] statFSBufs = new byte[(numMounted + 8) * kStatFSSize];
			numMounted = getLibC().getfsstat(statFSBufs, statFSBufs.length, MNT_NOWAIT);
			byte [][] returnBufs = new byte[numMounted][kStatFSSize];
			for (int curMountNum = 0; curMountNum < numMounted; curMountNum++)
				System.arraycopy(statFSBufs, curMountNum * kStatFSSize, returnBufs[curMountNum], 0, kStatFSSize);
			return returnBufs;
		}
		catch (LastErrorException e)
		{
			throw new OSXUnixErrorException(e.getErrorCode(), "getfsstat failed with error "+e.getErrorCode());
		}
	}
}

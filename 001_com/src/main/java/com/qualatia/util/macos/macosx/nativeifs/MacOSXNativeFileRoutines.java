package com.qualatia.util.macos.macosx.nativeifs;

import com.qualatia.util.BitMask;
import com.qualatia.util.macos.macosx.unixerrors.OSXUnixErrorException;
import com.sun.jna.FunctionMapper;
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
		int link(String existing, String newName);
		int unlink(String path);
		int lstat(String path, byte [] statBuf);
		int getattrlist(String path, byte [] attrList, byte [] attrBuf, NativeLong attrBufSize, int options);
		int setattrlist(String path, byte [] attrList, byte [] attrBuf, NativeLong attrBufSize, int options);
		int statfs(String path, byte [] statFSBuf);
		int getfsstat(byte [] statFSBufs, int bufSize, int flags);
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
			FunctionMapper mapper = (library, method) ->
				(x86 && (method.getName().equals("statfs") || method.getName().equals("getfsstat"))) ? method.getName()+"64" : method.getName();
			libc = Native.load("c", LibC.class, Collections.singletonMap(Library.OPTION_FUNCTION_MAPPER, mapper));
		}
		return libc;
	}

	/**
	 * A -1 result means failure, with the reason in errno.
	 */
	private static int check(int result, String what) throws OSXUnixErrorException
	{
		if (result == -1)
		{
			int errno = Native.getLastError();
			throw new OSXUnixErrorException(errno, what+" failed with error "+errno);
		}
		return result;
	}

	public void link(String existingPath, String newPath) throws OSXUnixErrorException
	{
		check(getLibC().link(existingPath, newPath), "link "+existingPath+" to "+newPath);
	}

	public void unlink(String path) throws OSXUnixErrorException
	{
		check(getLibC().unlink(path), "unlink "+path);
	}

	/**
	 * Fills statBuf (StatStructure.getBufferSize() bytes) for path, not following a final link.
	 * Returns 0, or the errno.
	 */
	public int lstat(String path, byte [] statBuf)
	{
		if (getLibC().lstat(path, statBuf) == -1)
			return Native.getLastError();
		return 0;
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
		check(getLibC().getattrlist(path, makeAttrList(commonAttrs, volumeAttrs, dirAttrs, fileAttrs, forkAttrs), attrBuf,
				new NativeLong(attrBuf.length), options), "getattrlist "+path);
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
		check(getLibC().setattrlist(path, makeAttrList(commonAttrs, null, null, null, null), attrBuf, new NativeLong(attrBufLen), options),
				"setattrlist "+path);
	}

	/**
	 * The statfs of the file system holding path, kStatFSSize bytes.
	 */
	public byte [] statfs(String path) throws OSXUnixErrorException
	{
		byte [] statFSBuf = new byte[kStatFSSize];
		check(getLibC().statfs(path, statFSBuf), "statfs "+path);
		return statFSBuf;
	}

	/**
	 * The statfs of every mounted file system, kStatFSSize bytes apiece.
	 */
	public byte [][] getfsstat() throws OSXUnixErrorException
	{
		int numMounted = check(getLibC().getfsstat(null, 0, MNT_NOWAIT), "getfsstat");
		byte [] statFSBufs = new byte[(numMounted + 8) * kStatFSSize];
		numMounted = check(getLibC().getfsstat(statFSBufs, statFSBufs.length, MNT_NOWAIT), "getfsstat");
		byte [][] returnBufs = new byte[numMounted][kStatFSSize];
		for (int curMountNum = 0; curMountNum < numMounted; curMountNum++)
			System.arraycopy(statFSBufs, curMountNum * kStatFSSize, returnBufs[curMountNum], 0, kStatFSSize);
		return returnBufs;
	}
}

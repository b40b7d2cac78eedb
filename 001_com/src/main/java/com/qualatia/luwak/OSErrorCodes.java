package com.qualatia.luwak;

import com.sun.jna.Platform;

/**
 * errno values the file system answers with. Most are the same on Linux and macOS; the few that
 * differ take the host's value.
 */
public class OSErrorCodes
{
	public static final int EPERM = 1;
	public static final int ENOENT = 2;
	public static final int EIO = 5;
	public static final int EBADF = 9;
	public static final int EACCES = 13;
	public static final int EEXIST = 17;
	public static final int ENOTDIR = 20;
	public static final int EISDIR = 21;
	public static final int EINVAL = 22;
	public static final int EROFS = 30;
	public static final int ERANGE = 34;
	public static final int ENOSYS = Platform.isMac() ? 78 : 38;
	public static final int ENOTEMPTY = Platform.isMac() ? 66 : 39;
	/** No such extended attribute (ENOATTR on macOS, ENODATA on Linux). */
	public static final int ENOATTR = Platform.isMac() ? 93 : 61;
}

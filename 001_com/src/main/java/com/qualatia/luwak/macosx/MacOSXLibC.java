/*
 * Exposes C library functions to Java through JNA, so callers can run macOS file, mount, socket
 * and ioctl system calls directly; each method binds by name to a libc symbol and returns its int
 * result.
 */
package com.qualatia.luwak.macosx;

import com.qualatia.luwak.Stat;
import com.qualatia.luwak.msghdr;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

public interface MacOSXLibC extends Library 
{
    /**
     * JNA loads the library once, when the interface is initialized, and every call goes through
     * this shared proxy.
     */
    MacOSXLibC INSTANCE = (MacOSXLibC)Native.loadLibrary("c", MacOSXLibC.class);

    public int recvmsg(int socket, msghdr msg, int flags);
    public int mount(String type, String dir, long flags, Pointer data);
	/**
	 * The $INODE64 suffix selects the libc variant that uses the 64-bit inode stat layout, so the
	 * buffer must match that layout.
	 */
	public int lstat$INODE64(String path,  Stat buf);
	public int ioctl(int fd, int request, Pointer argp);
	public int fstat(int fd, MacOSXStatStructure32 buf);
	public int fstat$INODE64(int fd, MacOSXStatStructure64 buf);
	public int statfs(String path, StatFSStructure32 buf);
	public int statfs$INODE64(String path, StatFSStructure64 buf);
	public int chmod(String path, int mode);
	public int chown(String path, int owner, int group);
	public int utimes(String path, timeval.ByReference times);
	public int link(String path1, String path2);
	public int symlink(String path1, String path2);
	/**
	 * Per POSIX, readlink writes at most bufsize bytes and adds no terminating NUL, so the
	 * returned count gives the path length.
	 */
	public int readlink(String path, byte[] buf, int bufsize);
	public int unlink(String path);
	public int rmdir(String path);
	public int rename(String from, String to); 
	/**
	 * Mirrors C struct timeval; NativeLong follows the platform's long width.
	 */
	public static class timeval extends Structure
	{
	    public NativeLong	tv_sec;		/* seconds */
	    public NativeLong	tv_usec;		/* and microseconds */
	    
		/**
		 * JNA passes this type as a pointer, which lets utimes receive its times argument by
		 * address.
		 */
		public static class ByReference extends timeval implements Structure.ByReference 
		{
		}
	}
}

/*
 * Declares a JNA binding to the macOS FUSE native library, so Java code can mount and serve a
 * user-space file system. All calls go through the shared INSTANCE proxy, which is built once from
 * the library path when the interface is first initialized. The nested Callback types let native
 * code call back into Java, and the PointerType classes carry opaque native handles from one call
 * to the next. Many operations come in pairs: a deprecated overload taking raw Pointers, and one
 * taking String or NIO buffers that JNA converts. A typical run creates a handle with fuse_new or
 * fuse_setup, drives it with a loop function, and releases it with fuse_destroy or fuse_teardown.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.LibraryExtractor;
import com.pelrozo.lang.jnaerator.runtime.MangledFunctionMapper;
import com.pelrozo.lang.jnaerator.runtime.Mangling;
import com.pelrozo.lang.jnaerator.runtime.NativeSize;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

/**
 * Native.loadLibrary turns this Library interface into a proxy that forwards each abstract method
 * to a native symbol. The mapper in DEFAULT_OPTIONS picks the symbol, and methods with a Mangling
 * annotation give it alternative names to try.
 */
public interface FuseLibrary extends Library
{
	/**
	 * Native code invokes this to get the current fuse_context; it is installed through
	 * fuse_set_getcontext_func. JNA does not keep callback objects alive. This one and every
	 * callback below must stay strongly referenced while native code may still call it, or the
	 * call crashes.
	 */
	public abstract interface func extends Callback
	{
		public abstract fuse_context apply();
	}

	/**
	 * Used with fuse_loop_mt_proc. Each command the loop reads is handed to apply, together with
	 * the data pointer that was given to the loop.
	 */
	public abstract interface fuse_processor_t extends Callback
	{
		public abstract void apply(fuse f, fuse_cmd cmd, Pointer data);
	}

	/**
	 * The filler handed to fuse_fs_readdir. The file system calls it once per directory entry and
	 * passes buf back unchanged. The name arrives as a native C string, so read it with
	 * name.getString(0).
	 */
	public abstract interface fuse_fill_dir_t extends Callback
	{
		public abstract int apply(Pointer buf, Pointer name, stat stbuf, long off);
	}
  
	/**
	 * An older directory-fill form that reports each entry as a handle, name, type code and inode
	 * number instead of a stat buffer.
	 */
	public abstract interface fuse_dirfil_t extends Callback
  {
    public abstract int apply(fuse_dirhandle handle, Pointer name, int type, long ino);
  }

	/**
	 * Called by fuse_opt_parse for arguments that need custom handling; key is a template key or
	 * one of the FUSE_OPT_KEY values below. Returning 1 keeps the argument in outargs, 0 drops it
	 * and -1 reports an error.
	 */
	public abstract interface fuse_opt_proc_t extends Callback
	{
		public abstract int apply(Pointer data, Pointer arg, int key, fuse_args outargs);
	}

	/**
	 * Wraps an operations table as a file system object. opSize must be the byte size of the op
	 * structure passed with it, so the library reads only entries that exist. Release the result
	 * with fuse_fs_destroy.
	 */
	public abstract fuse_fs fuse_fs_new(fuse_operations op, NativeSize opSize, Pointer userData);
  
	public abstract void fuse_register_module(fuse_module module);
  
	public abstract void fuse_fs_destroy(fuse_fs fs);
  
	/**
	 * Deprecated raw form. path must point to a NUL-terminated native string that the caller
	 * allocates and keeps alive through the call. The String overload below has JNA do that
	 * conversion; every deprecated Pointer overload in this interface works the same way.
	 */
	@Deprecated
	public abstract int fuse_fs_statfs(fuse_fs fs, Pointer path, statvfs buf);
  
	/**
	 * Fills buf with statistics for path. Like the other fuse_fs calls, it returns 0 on success or
	 * a negative errno value.
	 */
	public abstract int fuse_fs_statfs(fuse_fs fs, String path, statvfs buf);
  
	@Deprecated
	public abstract int fuse_fs_getattr(fuse_fs fs, Pointer path, stat stbuf);
  
	public abstract int fuse_fs_getattr(fuse_fs fs, String path, stat stbuf);
  
	@Deprecated
	public abstract int fuse_fs_fgetattr(fuse_fs fs, Pointer path, stat stbuf, fuse_file_info fi);
  
	/**
	 * Like getattr, but it can use the open file described by fi instead of resolving the path
	 * again.
	 */
	public abstract int fuse_fs_fgetattr(fuse_fs fs, String path, stat stbuf, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_chmod(fuse_fs fs, Pointer path, short mode);
  
	/**
	 * mode travels as a Java short. Bits above 0x7FFF therefore read as negative in Java but keep
	 * the same pattern natively; 0755 (493) fits as is.
	 */
	public abstract int fuse_fs_chmod(fuse_fs fs, String path, short mode);
  
	@Deprecated
	public abstract int fuse_fs_chown(fuse_fs fs, Pointer path, int uid, int gid);
  
	public abstract int fuse_fs_chown(fuse_fs fs, String path, int uid, int gid);
  
	@Deprecated
	public abstract int fuse_fs_truncate(fuse_fs fs, Pointer path, long size);
  
	public abstract int fuse_fs_truncate(fuse_fs fs, String path, long size);
  
	@Deprecated
	public abstract int fuse_fs_ftruncate(fuse_fs fs, Pointer path, long size, fuse_file_info fi);
  
	public abstract int fuse_fs_ftruncate(fuse_fs fs, String path, long size, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_utimens(fuse_fs fs, Pointer path, Pointer tv);
  
	/**
	 * tv is a raw Pointer in both overloads, so the caller must lay out the native time array in
	 * memory itself.
	 */
	public abstract int fuse_fs_utimens(fuse_fs fs, String path, Pointer tv);
  
	@Deprecated
	public abstract int fuse_fs_access(fuse_fs fs, Pointer path, int mask);
  
	public abstract int fuse_fs_access(fuse_fs fs, String path, int mask);
  
	@Deprecated
	public abstract int fuse_fs_readlink(fuse_fs fs, Pointer path, Pointer buf, NativeSize len);
  
	/**
	 * Writes the link target into buf. len is taken as the buffer size, so it must not exceed the
	 * room left in buf.
	 */
	public abstract int fuse_fs_readlink(fuse_fs fs, String path, ByteBuffer buf, NativeSize len);
  
	@Deprecated
	public abstract int fuse_fs_opendir(fuse_fs fs, Pointer path, fuse_file_info fi);
  
	public abstract int fuse_fs_opendir(fuse_fs fs, String path, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_readdir(fuse_fs fs, Pointer path, Pointer buf, fuse_fill_dir_t filler, long off, fuse_file_info fi);
  
	/**
	 * filler is invoked from inside this call for each entry, with buf passed back to it. off lets
	 * a listing resume where an earlier one stopped.
	 */
	public abstract int fuse_fs_readdir(fuse_fs fs, String path, Pointer buf, fuse_fill_dir_t filler, long off, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_fsyncdir(fuse_fs fs, Pointer path, int datasync, fuse_file_info fi);
  
	public abstract int fuse_fs_fsyncdir(fuse_fs fs, String path, int datasync, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_releasedir(fuse_fs fs, Pointer path, fuse_file_info fi);
  
	public abstract int fuse_fs_releasedir(fuse_fs fs, String path, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_mknod(fuse_fs fs, Pointer path, short mode, int rdev);
  
	public abstract int fuse_fs_mknod(fuse_fs fs, String path, short mode, int rdev);
  
	@Deprecated
	public abstract int fuse_fs_mkdir(fuse_fs fs, Pointer path, short mode);
  
	public abstract int fuse_fs_mkdir(fuse_fs fs, String path, short mode);
  
	@Deprecated
	public abstract int fuse_fs_create(fuse_fs fs, Pointer path, short mode, fuse_file_info fi);
  
	/**
	 * Creates and opens in one step, filling fi with the open state that later read, write, flush
	 * and release calls expect.
	 */
	public abstract int fuse_fs_create(fuse_fs fs, String path, short mode, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_open(fuse_fs fs, Pointer path, fuse_file_info fi);
  
	public abstract int fuse_fs_open(fuse_fs fs, String path, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_read(fuse_fs fs, Pointer path, Pointer buf, NativeSize size, long off, fuse_file_info fi);
  
	/**
	 * Returns the number of bytes placed in buf, or a negative errno. size should match the space
	 * available in buf.
	 */
	public abstract int fuse_fs_read(fuse_fs fs, String path, ByteBuffer buf, NativeSize size, long off, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_write(fuse_fs fs, Pointer path, Pointer buf, NativeSize size, long off, fuse_file_info fi);
  
	public abstract int fuse_fs_write(fuse_fs fs, String path, String buf, NativeSize size, long off, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_fsync(fuse_fs fs, Pointer path, int datasync, fuse_file_info fi);
  
	public abstract int fuse_fs_fsync(fuse_fs fs, String path, int datasync, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_flush(fuse_fs fs, Pointer path, fuse_file_info fi);
  
	public abstract int fuse_fs_flush(fuse_fs fs, String path, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_release(fuse_fs fs, Pointer path, fuse_file_info fi);
  
	/**
	 * Drops the open state made by a matching open or create. Pass the same fi that the open
	 * filled.
	 */
	public abstract int fuse_fs_release(fuse_fs fs, String path, fuse_file_info fi);
  
	@Deprecated
	public abstract int fuse_fs_unlink(fuse_fs fs, Pointer path);
  
	public abstract int fuse_fs_unlink(fuse_fs fs, String path);
  
	@Deprecated
	public abstract int fuse_fs_rmdir(fuse_fs fs, Pointer path);
  
	public abstract int fuse_fs_rmdir(fuse_fs fs, String path);
  
	@Deprecated
	public abstract int fuse_fs_symlink(fuse_fs fs, Pointer linkname, Pointer path);
  
	public abstract int fuse_fs_symlink(fuse_fs fs, String linkname, String path);
  
	@Deprecated
	public abstract int fuse_fs_rename(fuse_fs fs, Pointer oldPath, Pointer newPath);
  
	public abstract int fuse_fs_rename(fuse_fs fs, String oldPath, String newPath);
  
	@Deprecated
	public abstract int fuse_fs_link(fuse_fs fs, Pointer oldPath, Pointer newPath);
  
	public abstract int fuse_fs_link(fuse_fs fs, String oldPath, String newPath);
  
	@Deprecated
	public abstract int fuse_fs_exchange(fuse_fs fs, Pointer path1, Pointer path2, NativeLong options);
  
	/**
	 * options is a NativeLong, so its width follows the platform's C long: 64 bits on 64-bit
	 * macOS.
	 */
	public abstract int fuse_fs_exchange(fuse_fs fs, String path1, String path2, NativeLong options);
  
	@Deprecated
	public abstract int fuse_fs_setvolname(fuse_fs fs, Pointer volname);
  
	public abstract int fuse_fs_setvolname(fuse_fs fs, String volname);
  
	@Deprecated
	public abstract int fuse_fs_bmap(fuse_fs fs, Pointer path, NativeSize blocksize, LongByReference idx);
  
	/**
	 * idx is read and written at the buffer's current position, and holds the mapped block index
	 * on return.
	 */
	public abstract int fuse_fs_bmap(fuse_fs fs, String path, NativeSize blocksize, LongBuffer idx);
  
	@Deprecated
	public abstract int fuse_fs_setxattr(fuse_fs fs, Pointer path, Pointer name, Pointer value, NativeSize size, int flags, int position);
  
	/**
	 * position is an offset into the attribute value, as the macOS extended-attribute calls take
	 * one. flags carries the platform setxattr options.
	 */
	public abstract int fuse_fs_setxattr(fuse_fs fs, String path, String name, String value, NativeSize size, int flags, int position);
  
	@Deprecated
	public abstract int fuse_fs_getxattr(fuse_fs fs, Pointer path, Pointer name, Pointer value, NativeSize size, int position);
  
	public abstract int fuse_fs_getxattr(fuse_fs fs, String path, String name, ByteBuffer value, NativeSize size, int position);
  
	@Deprecated
	public abstract int fuse_fs_listxattr(fuse_fs fs, Pointer path, Pointer list, NativeSize size);
  
	/**
	 * Attribute names come back packed into list as consecutive NUL-terminated strings.
	 */
	public abstract int fuse_fs_listxattr(fuse_fs fs, String path, ByteBuffer list, NativeSize size);
  
	@Deprecated
	public abstract int fuse_fs_removexattr(fuse_fs fs, Pointer path, Pointer name);
  
	public abstract int fuse_fs_removexattr(fuse_fs fs, String path, String name);
  
	@Deprecated
	public abstract int fuse_fs_lock(fuse_fs fs, Pointer path, fuse_file_info fi, int cmd, flock lock);
  
	/**
	 * cmd is an fcntl lock command; lock is read or updated according to that command.
	 */
	public abstract int fuse_fs_lock(fuse_fs fs, String path, fuse_file_info fi, int cmd, flock lock);
  
	@Deprecated
	public abstract int fuse_fs_chflags(fuse_fs fs, Pointer path, int flags);
  
	public abstract int fuse_fs_chflags(fuse_fs fs, String path, int flags);
  
	@Deprecated
	public abstract int fuse_fs_getxtimes(fuse_fs fs, Pointer path, timespec bkuptime, timespec crtime);
  
	public abstract int fuse_fs_getxtimes(fuse_fs fs, String path, timespec bkuptime, timespec crtime);
  
	@Deprecated
	public abstract int fuse_fs_setcrtime(fuse_fs fs, Pointer path, timespec tv);
  
	public abstract int fuse_fs_setcrtime(fuse_fs fs, String path, timespec tv);
  
	@Deprecated
	public abstract int fuse_fs_setbkuptime(fuse_fs fs, Pointer path, timespec tv);
  
	public abstract int fuse_fs_setbkuptime(fuse_fs fs, String path, timespec tv);
  
	@Deprecated
	public abstract int fuse_fs_setchgtime(fuse_fs fs, Pointer path, timespec tv);
  
	public abstract int fuse_fs_setchgtime(fuse_fs fs, String path, timespec tv);
  
	/**
	 * Runs the file system's init step with the connection parameters in conn.
	 */
	public abstract void fuse_fs_init(fuse_fs fs, fuse_conn_info conn);
  
	/**
	 * Parses arguments, mounts, serves requests and unmounts in one blocking call. argc should
	 * equal argv.length. JNA passes the String array as a native array of C strings ending in a
	 * null entry.
	 */
	public abstract int fuse_main_real(int argc, String[] argv, fuse_operations op, NativeSize opSize, Pointer userData);
  
	@Mangling({"_Z18fuse_parse_cmdlineP9fuse_argsPPcPiPi", "?fuse_parse_cmdline@@YAHPA9fuse_argsPAPADPAHPAH@Z"})
	@Deprecated
	public abstract int fuse_parse_cmdline(fuse_args args, PointerByReference mountpoint, IntByReference multithreaded, IntByReference foreground);
  
	/**
	 * Interface fields initialize in textual order, so this must stay above the two fields that
	 * read it. If any of these three initializers throws, the interface fails to initialize and
	 * later uses raise NoClassDefFoundError.
	 */
	public static final String JNA_LIBRARY_NAME = LibraryExtractor.getLibraryPath("Fuse", true, FuseLibrary.class);
	/**
	 * A raw handle on the same library, for looking up symbols directly rather than through the
	 * typed proxy.
	 */
	public static final NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(JNA_LIBRARY_NAME, MangledFunctionMapper.DEFAULT_OPTIONS);
	/**
	 * Native.loadLibrary throws UnsatisfiedLinkError if the library cannot be loaded. Calls
	 * through this proxy are not serialized unless it is wrapped with Native.synchronizedLibrary.
	 */
	public static final FuseLibrary INSTANCE = (FuseLibrary)Native.loadLibrary(JNA_LIBRARY_NAME, FuseLibrary.class, MangledFunctionMapper.DEFAULT_OPTIONS);

	/**
	 * These are boxed Integers, all negative (-1 to -4). Compare them with equals, or unbox them,
	 * rather than relying on reference equality.
	 */
	public static final Integer FUSE_OPT_KEY_NONOPT = Integer.valueOf(-2);
	/**
	 * Fixed header version (2.7) held in Java; fuse_version() asks the loaded library instead.
	 */
	public static final Integer FUSE_MAJOR_VERSION = Integer.valueOf(2);
	public static final Integer FUSE_OPT_KEY_OPT = Integer.valueOf(-1);
	public static final Integer FUSE_MINOR_VERSION = Integer.valueOf(7);
	public static final Integer FUSE_OPT_KEY_DISCARD = Integer.valueOf(-4);
	/**
	 * 32767 is 2^15 - 1; it is the ceiling for values given to fuse_sem_init.
	 */
	public static final Integer FUSE_SEM_VALUE_MAX = Integer.valueOf(32767);
	public static final Integer FUSE_OPT_KEY_KEEP = Integer.valueOf(-3);
	public static final String LIBFUSE_BUNDLE_IDENTIFIER = "com.google.filesystems.libfuse";
  
	/**
	 * Builds a handle on a channel already returned by fuse_mount. Release it with fuse_destroy
	 * and unmount the channel separately with fuse_unmount.
	 */
	public abstract fuse fuse_new(fuse_chan ch, fuse_args args, fuse_operations op, NativeSize opSize, Pointer userData);
  
	public abstract void fuse_destroy(fuse f);
  
	/**
	 * Blocks the calling thread and serves requests until fuse_exit is called or the session ends.
	 * fuse_loop_mt does the same with worker threads, so callbacks can then run concurrently.
	 */
	public abstract int fuse_loop(fuse f);
  
	public abstract void fuse_exit(fuse f);
  
	public abstract int fuse_loop_mt(fuse f);
  
	/**
	 * Only meaningful while a file system callback runs; it describes the caller of the current
	 * request.
	 */
	public abstract fuse_context fuse_get_context();
  
	/**
	 * Nonzero when the request being served by the current callback has been interrupted.
	 */
	public abstract int fuse_interrupted();
  
	@Deprecated
	public abstract int fuse_invalidate(fuse f, Pointer path);
  
	public abstract int fuse_invalidate(fuse f, String path);
  
	@Deprecated
	public abstract int fuse_is_lib_option(Pointer opt);
  
	public abstract int fuse_is_lib_option(String opt);
  
	@Deprecated
	public abstract fuse fuse_setup(int argc, PointerByReference argv, fuse_operations op, NativeSize opSize, PointerByReference mountpoint, IntByReference multithreaded, Pointer userData);
  
	/**
	 * Combines option parsing, mounting and fuse_new. On success mountpoint receives a native
	 * string pointer for fuse_teardown, and the first element of multithreaded says whether to run
	 * fuse_loop_mt.
	 */
	public abstract fuse fuse_setup(int argc, PointerByReference argv, fuse_operations op, NativeSize opSize, PointerByReference mountpoint, IntBuffer multithreaded, Pointer userData);
  
	@Deprecated
	public abstract void fuse_teardown(fuse f, Pointer mountpoint);
  
	/**
	 * Undoes fuse_setup for f and its mountpoint, unmounting and destroying in one call.
	 */
	public abstract void fuse_teardown(fuse f, ByteBuffer mountpoint);
  
	/**
	 * fuse_read_cmd and fuse_process_cmd split the loop into reading one request and handling it,
	 * for callers that run their own loop. Check fuse_exited between iterations.
	 */
	public abstract fuse_cmd fuse_read_cmd(fuse f);
  
	public abstract void fuse_process_cmd(fuse f, fuse_cmd cmd);
  
	public abstract int fuse_loop_mt_proc(fuse f, fuse_processor_t proc, Pointer data);
  
	public abstract int fuse_exited(fuse f);
  
	public abstract void fuse_set_getcontext_func(func getContext);
  
	/**
	 * The session returned here is the one fuse_set_signal_handlers and
	 * fuse_remove_signal_handlers expect.
	 */
	public abstract fuse_session fuse_get_session(fuse f);
  
	@Mangling({"_Z10fuse_mountPKcP9fuse_args", "?fuse_mount@@YAPA9fuse_chanPADPA9fuse_args@Z"})
	@Deprecated
	public abstract fuse_chan fuse_mount(Pointer mountpoint, fuse_args args);
  
	/**
	 * Returns the channel for fuse_new. Pass the same mountpoint string and channel to
	 * fuse_unmount when done.
	 */
	@Mangling({"_Z10fuse_mountPKcP9fuse_args", "?fuse_mount@@YAPA9fuse_chanPADPA9fuse_args@Z"})
	public abstract fuse_chan fuse_mount(String mountpoint, fuse_args args);
  
	@Mangling({"_Z12fuse_unmountPKcP9fuse_chan", "?fuse_unmount@@YAXPADPA9fuse_chan@Z"})
	@Deprecated
	public abstract void fuse_unmount(Pointer mountpoint, fuse_chan ch);
  
	@Mangling({"_Z12fuse_unmountPKcP9fuse_chan", "?fuse_unmount@@YAXPADPA9fuse_chan@Z"})
	public abstract void fuse_unmount(String mountpoint, fuse_chan ch);
  
	/**
	 * The two overloads carry the same Mangling list, so both bind to one native function.
	 * mountpoint receives a native string pointer; read it with getValue().getString(0). The
	 * IntBuffers receive their flags at their current positions.
	 */
	@Mangling({"_Z18fuse_parse_cmdlineP9fuse_argsPPcPiPi", "?fuse_parse_cmdline@@YAHPA9fuse_argsPAPADPAHPAH@Z"})
	public abstract int fuse_parse_cmdline(fuse_args args, PointerByReference mountpoint, IntBuffer multithreaded, IntBuffer foreground);
  
	@Mangling({"_Z14fuse_daemonizei", "?fuse_daemonize@@YAHH@Z"})
	public abstract int fuse_daemonize(int foreground);
  
	@Mangling({"_Z12fuse_versionv", "?fuse_version@@YAHXZ"})
	public abstract int fuse_version();
  
	/**
	 * Install on the session from fuse_get_session. Remove them with fuse_remove_signal_handlers
	 * on that same session before it is destroyed.
	 */
	@Mangling({"_Z24fuse_set_signal_handlersP12fuse_session", "?fuse_set_signal_handlers@@YAHPA12fuse_session@Z"})
	public abstract int fuse_set_signal_handlers(fuse_session session);
  
	@Mangling({"_Z27fuse_remove_signal_handlersP12fuse_session", "?fuse_remove_signal_handlers@@YAXPA12fuse_session@Z"})
	public abstract void fuse_remove_signal_handlers(fuse_session session);
  
	/**
	 * A nonzero pshared shares the semaphore between processes; value is the starting count.
	 */
	@Mangling({"_Z13fuse_sem_initP10fuse_sem_tij", "?fuse_sem_init@@YAHPA10fuse_sem_tHI@Z"})
	public abstract int fuse_sem_init(fuse_sem_t sem, int pshared, int value);
  
	@Mangling({"_Z16fuse_sem_destroyP10fuse_sem_t", "?fuse_sem_destroy@@YAHPA10fuse_sem_t@Z"})
	public abstract int fuse_sem_destroy(fuse_sem_t sem);
  
	@Mangling({"_Z17fuse_sem_getvalueP10fuse_sem_tPj", "?fuse_sem_getvalue@@YAHPA10fuse_sem_tPAI@Z"})
	@Deprecated
	public abstract int fuse_sem_getvalue(fuse_sem_t sem, IntByReference value);
  
	@Mangling({"_Z17fuse_sem_getvalueP10fuse_sem_tPj", "?fuse_sem_getvalue@@YAHPA10fuse_sem_tPAI@Z"})
	public abstract int fuse_sem_getvalue(fuse_sem_t sem, IntBuffer value);
  
	@Mangling({"_Z13fuse_sem_postP10fuse_sem_t", "?fuse_sem_post@@YAHPA10fuse_sem_t@Z"})
	public abstract int fuse_sem_post(fuse_sem_t sem);
  
	/**
	 * absTimeout is an absolute deadline, not a duration.
	 */
	@Mangling({"_Z18fuse_sem_timedwaitP10fuse_sem_tP8timespec", "?fuse_sem_timedwait@@YAHPA10fuse_sem_tPA8timespec@Z"})
	public abstract int fuse_sem_timedwait(fuse_sem_t sem, timespec absTimeout);
  
	@Mangling({"_Z16fuse_sem_trywaitP10fuse_sem_t", "?fuse_sem_trywait@@YAHPA10fuse_sem_t@Z"})
	public abstract int fuse_sem_trywait(fuse_sem_t sem);
  
	@Mangling({"_Z13fuse_sem_waitP10fuse_sem_t", "?fuse_sem_wait@@YAHPA10fuse_sem_t@Z"})
	public abstract int fuse_sem_wait(fuse_sem_t sem);
  
	/**
	 * JNA copies the returned C string into a Java String; the native memory is left alone.
	 */
	@Mangling({"_Z15macfuse_versionv", "?macfuse_version@@YAQBDXZ"})
	public abstract String macfuse_version();
  
	@Mangling({"_Z24fuse_os_version_major_npv", "?fuse_os_version_major_np@@YAXXZ"})
	public abstract int fuse_os_version_major_np();
  
	@Mangling({"_Z17fuse_device_fd_npPKc", "?fuse_device_fd_np@@YAHPAD@Z"})
	@Deprecated
	public abstract int fuse_device_fd_np(Pointer mountpoint);
  
	@Mangling({"_Z17fuse_device_fd_npPKc", "?fuse_device_fd_np@@YAHPAD@Z"})
	public abstract int fuse_device_fd_np(String mountpoint);
  
	@Mangling({"_Z25fuse_mountpoint_for_fs_npP7fuse_fs", "?fuse_mountpoint_for_fs_np@@YAQBDPA7fuse_fs@Z"})
	public abstract String fuse_mountpoint_for_fs_np(fuse_fs fs);
  
	@Mangling({"_Z13fuse_knote_npPKcPKc8uint32_t", "?fuse_knote_np@@YAHPADPAD8uint32_t@Z"})
	@Deprecated
	public abstract int fuse_knote_np(Pointer mountpoint, Pointer path, int note);
  
	/**
	 * note is a native uint32_t carried in a Java int. Values above 0x7FFFFFFF read as negative in
	 * Java but keep their bits.
	 */
	@Mangling({"_Z13fuse_knote_npPKcPKc8uint32_t", "?fuse_knote_np@@YAHPADPAD8uint32_t@Z"})
	public abstract int fuse_knote_np(String mountpoint, String path, int note);
  
	@Mangling({"_Z13fuse_purge_npPKcPKcP9__int64_t", "?fuse_purge_np@@YAHPADPADPA9__int64_t@Z"})
	@Deprecated
	public abstract int fuse_purge_np(Pointer mountpoint, Pointer path, LongByReference newSize);
  
	@Mangling({"_Z13fuse_purge_npPKcPKcP9__int64_t", "?fuse_purge_np@@YAHPADPADPA9__int64_t@Z"})
	public abstract int fuse_purge_np(String mountpoint, String path, LongBuffer newSize);
  
	@Deprecated
	public abstract int fuse_opt_parse(fuse_args args, Pointer data, Pointer opts, fuse_opt_proc_t proc);
  
	/**
	 * opts must end with an empty terminator entry. data is the memory the templates write into,
	 * and proc handles whatever the templates do not.
	 */
	public abstract int fuse_opt_parse(fuse_args args, Pointer data, fuse_opt[] opts, fuse_opt_proc_t proc);
  
	@Deprecated
	public abstract int fuse_opt_add_opt(PointerByReference opts, Pointer opt);
  
	public abstract int fuse_opt_add_opt(PointerByReference opts, String opt);
  
	@Deprecated
	public abstract int fuse_opt_add_arg(fuse_args args, Pointer arg);
  
	/**
	 * Appends a copy of arg, growing the argument vector. Release the vector with
	 * fuse_opt_free_args.
	 */
	public abstract int fuse_opt_add_arg(fuse_args args, String arg);
  
	@Deprecated
	public abstract int fuse_opt_insert_arg(fuse_args args, int pos, Pointer arg);
  
	public abstract int fuse_opt_insert_arg(fuse_args args, int pos, String arg);
  
	/**
	 * Frees a vector built by fuse_opt_add_arg or fuse_opt_insert_arg; call it once per built
	 * vector.
	 */
	public abstract void fuse_opt_free_args(fuse_args args);
  
	@Deprecated
	public abstract int fuse_opt_match(Pointer opts, Pointer opt);
  
	/**
	 * Returns nonzero when opt matches any template in opts.
	 */
	public abstract int fuse_opt_match(fuse_opt[] opts, String opt);
  
	public abstract int fuse_opt_match(fuse_opt[] opts, Pointer opt);
  
	/**
	 * Each handle class below only wraps a native address. The no-argument constructor leaves the
	 * pointer null; JNA uses it to create an instance before setting the address of a returned
	 * value.
	 */
	public static class utimbuf extends PointerType
	{
		/**
		 * Wraps an existing address without copying or freeing it; the native object stays owned
		 * by the library.
		 */
		public utimbuf(Pointer address)
		{
			super(address);
		}

		public utimbuf()
		{
		}
	}

	/**
	 * The main handle from fuse_new or fuse_setup; the loop, exit and teardown calls all take it.
	 */
	public static class fuse extends PointerType
	{
		public fuse(Pointer address)
		{
			super(address);
		}

		public fuse()
		{
		}
	}

	public static class fuse_chan extends PointerType
	{
		public fuse_chan(Pointer address)
		{
			super(address);
		}

		public fuse_chan()
		{
		}
	}

	public static class fuse_session extends PointerType
	{
		public fuse_session(Pointer address)
		{
			super(address);
		}

		public fuse_session()
		{
		}
	}

	public static class fuse_fs extends PointerType
	{
		public fuse_fs(Pointer address)
		{
			super(address);
		}

		public fuse_fs()
		{
		}
	}

	public static class fuse_dirhandle extends PointerType
	{
		public fuse_dirhandle(Pointer address)
		{
			super(address);
		}

		public fuse_dirhandle()
		{
		}
	}

	/**
	 * One request read by fuse_read_cmd, to be handed to fuse_process_cmd or to a
	 * fuse_processor_t.
	 */
	public static class fuse_cmd extends PointerType
	{
		public fuse_cmd(Pointer address)
		{
			super(address);
		}

		public fuse_cmd()
		{
		}
	}

	public static class fusemod_so extends PointerType
	{
		public fusemod_so(Pointer address)
		{
			super(address);
		}

		public fusemod_so()
		{
		}
	}
}

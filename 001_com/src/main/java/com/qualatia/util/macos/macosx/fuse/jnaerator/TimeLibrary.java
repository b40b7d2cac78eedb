/*
 * Exposes C time conversion, formatting, parsing and sleeping, together with Darwin file-status,
 * mode and flag calls, through one JNA proxy. Loading follows a fixed order: the library path is
 * resolved, a NativeLibrary handle is opened for global-variable lookups, and INSTANCE is created
 * for function calls. getdate_err and daylight read C globals through that handle. The size
 * constants mirror the opaque pthread structure classes, and the flag constants feed chflags.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.LibraryExtractor;
import com.pelrozo.lang.jnaerator.runtime.MangledFunctionMapper;
import com.pelrozo.lang.jnaerator.runtime.Mangling;
import com.pelrozo.lang.jnaerator.runtime.NativeSize;
import com.pelrozo.lang.jnaerator.runtime.globals.GlobalInt;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.nio.ByteBuffer;

/**
 * JNA Wrapper for library <b>Time</b>
 */
public interface TimeLibrary extends Library {

	/**
	 * Must stay above JNA_NATIVE_LIB and INSTANCE, because interface fields initialise in textual
	 * order and both of them read this value.
	 */
	public static final String JNA_LIBRARY_NAME = LibraryExtractor.getLibraryPath("Time", true, TimeLibrary.class);

	/**
	 * This handle is kept apart from INSTANCE because the GlobalInt fields below use it to look up
	 * variable symbols rather than functions.
	 */
	public static final NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(TimeLibrary.JNA_LIBRARY_NAME,
			MangledFunctionMapper.DEFAULT_OPTIONS);

	/**
	 * If JNA cannot load the library, this initialiser throws, and any later use of TimeLibrary
	 * then fails as well.
	 */
	public TimeLibrary INSTANCE = (TimeLibrary) Native.loadLibrary(TimeLibrary.JNA_LIBRARY_NAME, TimeLibrary.class,
			MangledFunctionMapper.DEFAULT_OPTIONS);;

	/**
	 * Each __PTHREAD_*_SIZE__ value equals the __opaque length of the matching _opaque_pthread_*
	 * class, for example 40 for the mutex and 24 for the condition. UF_SETTABLE covers the low 16
	 * bits of the flags word and SF_SETTABLE the high 16, which is why SF_SETTABLE is negative as
	 * a Java int. CLOCKS_PER_SEC converts a clock() result to seconds, so 2500000 gives 2.5.
	 */
	public static final Integer __DARWIN_NULL = 0, UF_IMMUTABLE = 2, UF_NODUMP = 1, __PTHREAD_RWLOCKATTR_SIZE__ = 12,
			SF_IMMUTABLE = 131072, __PTHREAD_COND_SIZE__ = 24, UF_HIDDEN = 32768, __PTHREAD_SIZE__ = 596,
			__PTHREAD_RWLOCK_SIZE__ = 124, UF_SETTABLE = 65535, S_BLKSIZE = 512, SF_SETTABLE = -65536, UF_APPEND = 4,
			__PTHREAD_MUTEX_SIZE__ = 40, UF_COMPRESSED = 32, CLOCKS_PER_SEC = 1000000,
			__PTHREAD_MUTEXATTR_SIZE__ = 8, SF_APPEND = 262144, UF_OPAQUE = 8, SF_ARCHIVED = 65536,
			__PTHREAD_ONCE_SIZE__ = 4, __PTHREAD_ATTR_SIZE__ = 36, __PTHREAD_CONDATTR_SIZE__ = 4;
	/**
	 * Aliases __DARWIN_NULL, so both names hold the same boxed value.
	 */
	public static final Integer NULL = TimeLibrary.__DARWIN_NULL;

	/**
	 * Per POSIX, getdate sets this global to a reason code when it returns null, so read it right
	 * after a failed getdate call.
	 */
	public GlobalInt getdate_err = new GlobalInt(TimeLibrary.JNA_NATIVE_LIB, "getdate_err");

	/**
	 * Non-0 if daylight savings times is used.
	 */
	public GlobalInt daylight = new GlobalInt(TimeLibrary.JNA_NATIVE_LIB, "daylight");

	/**
	 * Convert to ASCII form
	 */
	@Mangling({ "_Z7asctimeP2tm", "?asctime@@YAPADPA2tm@Z" })
	Pointer asctime(tm timeptr);

	/**
	 * CPU time used
	 */
	@Mangling({ "_Z5clockv", "?clock@@YAKXZ" })
	NativeLong clock();

	/**
	 * Like asctime, returns a pointer into storage that the C library reuses, so copy the text,
	 * for example with Pointer.getString(0), before the next call; ctime_r writes into a caller
	 * buffer instead.
	 */
	@Mangling({ "_Z5ctimePKl", "?ctime@@YAPADPAJ@Z" })
	Pointer ctime(NativeLongByReference clock);

	/**
	 * Returns time1 minus time0 in seconds, as a double.
	 */
	@Mangling({ "_Z8difftimell", "?difftime@@YANJJ@Z" })
	double difftime(NativeLong time1, NativeLong time0);

	/**
	 * convert date and time from a string to a tm structure
	 */
	@Deprecated
	@Mangling({ "_Z7getdatePKc", "?getdate@@YAPA2tmPAD@Z" })
	tm getdate(Pointer string);

	/**
	 * convert date and time from a string to a tm structure
	 */
	@Mangling({ "_Z7getdatePKc", "?getdate@@YAPA2tmPAD@Z" })
	tm getdate(String string);

	/**
	 * Convert time to broken-down UTC time
	 */
	@Mangling({ "_Z6gmtimePKl", "?gmtime@@YAPA2tmPAJ@Z" })
	tm gmtime(NativeLongByReference clock);

	/**
	 * convert time to broken-down local time
	 */
	@Mangling({ "_Z9localtimePKl", "?localtime@@YAPA2tmPAJ@Z" })
	tm localtime(NativeLongByReference clock);

	/**
	 * convert broken-down time into time since the epoch (00:00:00 UTC, January 1, 1970)
	 */
	@Mangling({ "_Z6mktimeP2tm", "?mktime@@YAJPA2tm@Z" })
	NativeLong mktime(tm timeptr);

	/**
	 * Format date and time
	 */
	@Deprecated
	@Mangling({ "_Z8strftimePc6size_tPKcP2tm", "?strftime@@YA6size_tPAD6size_tPADPA2tm@Z" })
	NativeSize strftime(Pointer buf, NativeSize maxsize, Pointer format, tm timeptr);

	/**
	 * Format date and time
	 */
	@Mangling({ "_Z8strftimePc6size_tPKcP2tm", "?strftime@@YA6size_tPAD6size_tPADPA2tm@Z" })
	NativeSize strftime(ByteBuffer buf, NativeSize maxsize, String format, tm timeptr);

	@Deprecated
	@Mangling({ "_Z8strptimePKcPKcP2tm", "?strptime@@YAPADPADPADPA2tm@Z" })
	Pointer strptime(Pointer buf, Pointer format, tm timeptr);

	/**
	 * Per POSIX, returns a pointer to the first character of buf not consumed by format, or null
	 * when parsing fails.
	 */
	@Mangling({ "_Z8strptimePKcPKcP2tm", "?strptime@@YAPADPADPADPA2tm@Z" })
	Pointer strptime(String buf, String format, tm timeptr);

	/**
	 * get current time
	 */
	@Mangling({ "_Z4timePl", "?time@@YAJPAJ@Z" })
	NativeLong time(NativeLongByReference t);

	/**
	 * initialize time conversion info
	 */
	@Mangling({ "_Z5tzsetv", "?tzset@@YAXXZ" })
	void tzset();

	/**
	 * Convert broken-down time to ASCII form
	 */
	@Deprecated
	@Mangling({ "_Z9asctime_rP2tmPc", "?asctime_r@@YAPADPA2tmPAD@Z" })
	Pointer asctime_r(tm timeptr, Pointer buf);

	/**
	 * Convert broken-down time to ASCII form
	 */
	@Mangling({ "_Z9asctime_rP2tmPc", "?asctime_r@@YAPADPA2tmPAD@Z" })
	Pointer asctime_r(tm timeptr, ByteBuffer buf);

	/**
	 * Convert time to ASCII
	 */
	@Deprecated
	@Mangling({ "_Z7ctime_rPKlPc", "?ctime_r@@YAPADPAJPAD@Z" })
	Pointer ctime_r(NativeLongByReference clock, Pointer buf);

	/**
	 * Convert time to ASCII
	 */
	@Mangling({ "_Z7ctime_rPKlPc", "?ctime_r@@YAPADPAJPAD@Z" })
	Pointer ctime_r(NativeLongByReference clock, ByteBuffer buf);

	/**
	 * Convert time to broken-down UTC time
	 */
	@Mangling({ "_Z8gmtime_rPKlP2tm", "?gmtime_r@@YAPA2tmPAJPA2tm@Z" })
	tm gmtime_r(NativeLongByReference clock, tm result);

	/**
	 * convert time to broken-down local time
	 */
	@Mangling({ "_Z11localtime_rPKlP2tm", "?localtime_r@@YAPA2tmPAJPA2tm@Z" })
	tm localtime_r(NativeLongByReference clock, tm result);

	@Mangling({ "_Z10posix2timel", "?posix2time@@YAJJ@Z" })
	NativeLong posix2time(NativeLong t);

	/**
	 * reset time conversion information to use wall clock time
	 */
	@Mangling({ "_Z9tzsetwallv", "?tzsetwall@@YAXXZ" })
	void tzsetwall();

	@Mangling({ "_Z10time2posixl", "?time2posix@@YAJJ@Z" })
	NativeLong time2posix(NativeLong t);

	/**
	 * Per POSIX, a call interrupted by a signal returns -1 and, when rmtp is non-null, writes the
	 * unslept time into it.
	 */
	@Mangling({ "_Z9nanosleepP8timespecP8timespec", "?nanosleep@@YAHPA8timespecPA8timespec@Z" })
	int nanosleep(timespec rqtp, timespec rmtp);

	@Deprecated
	int chmod(Pointer path);

	/**
	 * Mode bits fit in a short, for example octal 0644 is 420.
	 */
	int chmod(String path, short mode);

	int fchmod(int fd, short mode);

	/**
	 * Fills buf from an open descriptor, while lstat reports on a symbolic link itself rather than
	 * on its target.
	 */
	int fstat(int fd, stat buf);

	@Deprecated
	int lstat(Pointer path, stat buf);

	int lstat(String path, stat buf);

	@Deprecated
	int mkdir(Pointer path);

	int mkdir(String path, short mode);

	@Deprecated
	int mkfifo(Pointer path);

	int mkfifo(String path, short mode);

	@Deprecated
	int stat(Pointer path, stat buf);

	int stat(String path, stat buf);

	@Deprecated
	int mknod(Pointer path, int mode);

	int mknod(String path, int mode, int dev);

	/**
	 * Returns the previous mask, so restoring it takes a second call with that value.
	 */
	short umask(short mask);

	@Deprecated
	int chflags(Pointer path, int flags);

	/**
	 * Build flags from the UF_ and SF_ constants, for example UF_HIDDEN | UF_NODUMP.
	 */
	int chflags(String path, int flags);

	@Deprecated
	int chmodx_np(Pointer path);

	int chmodx_np(String path);

	int fchflags(int fd, int flags);

	int fchmodx_np(int fd);

	int fstatx_np(int fd, stat buf);

	@Deprecated
	int lchflags(Pointer path, int flags);

	int lchflags(String path, int flags);

	@Deprecated
	int lchmod(Pointer path);

	int lchmod(String path, short mode);

	@Deprecated
	int lstatx_np(Pointer path, stat buf);

	int lstatx_np(String path, stat buf);

	@Deprecated
	int mkdirx_np(Pointer path);

	int mkdirx_np(String path);

	@Deprecated
	int mkfifox_np(Pointer path);

	int mkfifox_np(String path);

	@Deprecated
	int statx_np(Pointer path, stat buf);

	int statx_np(String path, stat buf);

	int umaskx_np();

	int fstatx64_np(int fd, stat64 buf);

	@Deprecated
	int lstatx64_np(Pointer path, stat64 buf);

	int lstatx64_np(String path, stat64 buf);

	@Deprecated
	int statx64_np(Pointer path, stat64 buf);

	int statx64_np(String path, stat64 buf);

	/**
	 * The 64 variants fill a stat64 structure rather than stat, so buf must be of that class.
	 */
	int fstat64(int fd, stat64 buf);

	@Deprecated
	int lstat64(Pointer path, stat64 buf);

	int lstat64(String path, stat64 buf);

	@Deprecated
	int stat64(Pointer path, stat64 buf);

	int stat64(String path, stat64 buf);
};

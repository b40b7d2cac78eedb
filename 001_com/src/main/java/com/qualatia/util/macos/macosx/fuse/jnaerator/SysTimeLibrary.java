/*
 * Binds a native time library through JNA so Java code can call adjtime, futimes, utimes,
 * gettimeofday and the interval-timer functions. The static fields first resolve the library path,
 * then open it, then build the INSTANCE proxy that every call goes through. timeval is passed as a
 * bare pointer, so callers supply the native memory it addresses.
 */
package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.LibraryExtractor;
import com.pelrozo.lang.jnaerator.runtime.MangledFunctionMapper;
import com.pelrozo.lang.jnaerator.runtime.Mangling;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * JNA Wrapper for library <b>SysTime</b>
 */
public interface SysTimeLibrary extends Library {

	/**
	 * Wraps only an address, not a structure with fields, so JNA passes the held pointer unchanged
	 * and reads nothing back into Java after the call.
	 */
	public static class timeval extends PointerType {
		public timeval(Pointer address) {
			super(address);
		}

		/**
		 * Wraps a null pointer, as JNA's PointerType default constructor does.
		 */
		public timeval() {
			super();
		}
	};

	/**
	 * Interface fields initialise in textual order, so this path must be set before the two fields
	 * below read it.
	 */
	public static final String JNA_LIBRARY_NAME = LibraryExtractor.getLibraryPath("SysTime", true, SysTimeLibrary.class);

	public static final NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(SysTimeLibrary.JNA_LIBRARY_NAME, MangledFunctionMapper.DEFAULT_OPTIONS);

	public SysTimeLibrary INSTANCE = (SysTimeLibrary) Native.loadLibrary(SysTimeLibrary.JNA_LIBRARY_NAME,
			SysTimeLibrary.class, MangledFunctionMapper.DEFAULT_OPTIONS);;

	/**
	 * The ITIMER values are the which argument of getitimer and setitimer; all are boxed Integers
	 * that unbox automatically when passed where an int is expected.
	 */
	public static final Integer ITIMER_VIRTUAL = 1, DST_MET = 4, ITIMER_PROF = 2, DST_NONE = 0, DST_USA = 1, ITIMER_REAL = 0,
			DST_AUST = 2, DST_EET = 5, DST_WET = 3, DST_CAN = 6;

	@Mangling({ "_Z7adjtimeP7timevalP7timeval", "?adjtime@@YAHPA7timevalPA7timeval@Z" })
	int adjtime(timeval delta, timeval olddelta);

	@Mangling({ "_Z7futimesiP7timeval", "?futimes@@YAHHPA7timeval@Z" })
	int futimes(int fd, timeval times);

	@Deprecated
	@Mangling({ "_Z7lutimesPKcP7timeval", "?lutimes@@YAHPADPA7timeval@Z" })
	int lutimes(Pointer path, timeval times);

	/**
	 * JNA turns the String into a NUL-terminated native string for the call, so the caller does
	 * not manage native memory as the Pointer overload requires.
	 */
	@Mangling({ "_Z7lutimesPKcP7timeval", "?lutimes@@YAHPADPA7timeval@Z" })
	int lutimes(String path, timeval times);

	@Mangling({ "_Z12settimeofdayP7timevalP8timezone", "?settimeofday@@YAHPA7timevalPA8timezone@Z" })
	int settimeofday(timeval tv, timezone tz);

	@Mangling({ "_Z9getitimeriP9itimerval", "?getitimer@@YAHHPA9itimerval@Z" })
	int getitimer(int which, itimerval value);

	@Mangling({ "_Z12gettimeofdayP7timevalPv", "?gettimeofday@@YAHPA7timevalPAX@Z" })
	int gettimeofday(timeval tv, Pointer tz);

	@Mangling({ "_Z9setitimeriP9itimervalP9itimerval", "?setitimer@@YAHHPA9itimervalPA9itimerval@Z" })
	int setitimer(int which, itimerval newValue, itimerval oldValue);

	@Deprecated
	@Mangling({ "_Z6utimesPKcP7timeval", "?utimes@@YAHPADPA7timeval@Z" })
	int utimes(Pointer path, timeval times);

	@Mangling({ "_Z6utimesPKcP7timeval", "?utimes@@YAHPADPA7timeval@Z" })
	int utimes(String path, timeval times);
};

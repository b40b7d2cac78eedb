package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Structure;

/**
 * From clockinfo.h<br>
 * Time base information structure.
 */
public class clockinfo extends Structure<clockinfo, clockinfo.ByValue, clockinfo.ByReference > {
	/**
	 * C type : int<br>
	 * Clock frequency.
	 */
	public int hz;
	/**
	 * C type : int<br>
	 * Micro-second's / tick.
	 */
	public int tick;
	/**
	 * C type : int<br>
	 * Clock skew rate for adjtime()
	 */
	public int tickadj;
	/**
	 * C type : int<br>
	 * Statistics clock frequency.
	 */
	public int stathz;
	/**
	 * C type : int<br>
	 * Profiling clock frequency.
	 */
	public int profhz;
	public clockinfo() {
		super();
	}
	/**
	 * @param hz Clock frequency.<br>
	 * C type : int<br>
	 * @param tick Micro-second's / tick.<br>
	 * C type : int<br>
	 * @param tickadj Clock skew rate for adjtime()<br>
	 * C type : int<br>
	 * @param stathz Statistics clock frequency.<br>
	 * C type : int<br>
	 * @param profhz Profiling clock frequency.<br>
	 * C type : int
	 */
	public clockinfo(int hz, int tick, int tickadj, int stathz, int profhz) {
		super();
		// Arguments go in field order. tick is microseconds per tick, so tick times hz is about
		// one second: hz 100 pairs with tick 10000.
		this.hz = hz;
		this.tick = tick;
		this.tickadj = tickadj;
		this.stathz = stathz;
		this.profhz = profhz;
	}
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected clockinfo newInstance() { return new clockinfo(); }
	public static clockinfo[] newArray(int arrayLength) {
		return Structure.newArray(clockinfo.class, arrayLength);
	}
	public static class ByReference extends clockinfo implements Structure.ByReference {
		
	};
	/**
	 * ByValue marks instances copied into a call's arguments or return value, and ByReference
	 * marks ones passed as a pointer. Neither adds fields.
	 */
	public static class ByValue extends clockinfo implements Structure.ByValue {
		
	};
}

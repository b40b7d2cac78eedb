/*
 * Log4J-backed perf4j stopwatch that also records System.nanoTime at construction; stop() returns
 * the parent's result unchanged.
 */
package com.qualatia.indelible.client.indelible3ui;

import org.perf4j.log4j.Log4JStopWatch;

public class PrintStopwatch extends Log4JStopWatch
{
	long nanos;
	public PrintStopwatch(String tag) {
		super(tag);
		nanos = System.nanoTime();
	}

	private static final long serialVersionUID = -4427672781031878373L;

	@Override
	public String stop() {
		String returnStr = super.stop();
		long nowNanos = System.nanoTime();
		long elapsedNanos = nowNanos - nanos;
		return returnStr;
	}

}

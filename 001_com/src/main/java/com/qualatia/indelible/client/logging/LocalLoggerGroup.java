/*
 * Logger group backed by an array indexed by phase ordinal; the array must have at least as many
 * slots as the enum has constants.
 */
package com.qualatia.indelible.client.logging;

public class LocalLoggerGroup<T extends Enum<?>> implements LoggerGroup<T> 
{
	IndelibleLogger[] loggersForPhases;
	
	public LocalLoggerGroup(IndelibleLogger [] loggersForPhases)
	{
		this.loggersForPhases = loggersForPhases;
	}
	
	@Override
	public IndelibleLogger getDefaultLogger() {
		return loggersForPhases[0];
	}

	@Override
	public IndelibleLogger getLoggerForPhase(T phase) {
		// For a three-constant phase enum the array holds three loggers; default and preflight
		// both use slot 0 and postflight uses slot 2.
		return loggersForPhases[phase.ordinal()];
	}

	@Override
	public IndelibleLogger getPreflightLogger() {
		return loggersForPhases[0];
	}

	@Override
	public IndelibleLogger getPostflightLogger() {
		return loggersForPhases[loggersForPhases.length - 1];
	}

}

package com.qualatia.indelible.client.logging;

/* The logger interface can either be local or remote
 * 
 * If remote, the remote logger has a listener attached to it to direct messages to the local logger
 */

public interface LoggerGroup<T extends Enum<?>> 
{
	public IndelibleLogger getDefaultLogger();
	
	public IndelibleLogger getLoggerForPhase(T phase);

	public IndelibleLogger getPreflightLogger();
	
	public IndelibleLogger getPostflightLogger();
	
}

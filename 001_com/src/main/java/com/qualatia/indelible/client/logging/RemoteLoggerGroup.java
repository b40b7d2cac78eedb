/*
 * Serializable logger group whose loggers forward events over a socket to a LoggerGroupServer that
 * replays them into a local group. Construction records each phase's logger name and starts a
 * server over the local group. The first getter or send runs initializeRemoteLoggers, which
 * connects and attaches an IndelibleRemoteAppender to each named logger. That appender calls
 * sendLoggingEvent, which writes phase-then-event pairs.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class RemoteLoggerGroup<T extends Enum<?>> implements LoggerGroup<T>, Serializable
{
	private static final long serialVersionUID = 2819422509715644837L;
	private int remotePortNum;
	private InetAddress remoteAddr;
	private Class<T> phasesClass;
	private String [] loggerNamesForPhases;
	/**
	 * Transient state is rebuilt lazily: after deserialization the flag reads false, so the first
	 * getter reconnects and refills the loggers.
	 */
	private transient IndelibleLogger[] loggersForPhases;
	private transient boolean remoteLoggersInitialized = false;
	private transient LoggerGroupServer<T> loggerGroupServer;
	private transient ObjectOutputStream senderStream;
	
	public RemoteLoggerGroup(InetAddress remoteAddr, int remotePortNum, LocalLoggerGroup<T> localGroup, Class<T> phasesClass) throws IOException
	{
		this.remoteAddr = remoteAddr;
		this.remotePortNum = remotePortNum;
		this.phasesClass = phasesClass;
		// Both arrays are sized from the local group, so ordinals index them alike, and a null
		// logger leaves its phase without a name.
		loggerNamesForPhases = new String[localGroup.loggersForPhases.length];
		loggersForPhases = new IndelibleLogger[localGroup.loggersForPhases.length];
		for (int curPhaseNum = 0; curPhaseNum < loggerNamesForPhases.length; curPhaseNum++)
		{
			IndelibleLogger curLogger = localGroup.loggersForPhases[curPhaseNum];
			if (curLogger != null)
			{
				loggerNamesForPhases[curPhaseNum] = curLogger.getName();
				loggersForPhases[curPhaseNum] = curLogger;
			}
			else
			{
				loggerNamesForPhases[curPhaseNum] = null;
				loggersForPhases[curPhaseNum] = null;
			}
			
		}
		// The given address and port are replaced by this new server's, so later sends go to it.
		loggerGroupServer = new LoggerGroupServer<T>(localGroup, phasesClass);
		remotePortNum = loggerGroupServer.getServerPort();
		remoteAddr = loggerGroupServer.getServerAddress();
	}
	
	protected synchronized void initializeRemoteLoggers() throws IOException
	{
		loggersForPhases = new IndelibleLogger[loggerNamesForPhases.length];

		// If connecting fails, the flag stays false and the next call retries.
		Socket sendSocket = new Socket(remoteAddr, remotePortNum);
		senderStream = new ObjectOutputStream(sendSocket.getOutputStream());

		for (T curPhase:phasesClass.getEnumConstants())
		{
			int curPhaseNum = curPhase.ordinal();
			String curLoggerName = loggerNamesForPhases[curPhaseNum];
			if (curLoggerName != null)
			{
				// log4j returns an existing logger of this name or makes one through the factory.
				IndelibleLogger curLogger = (IndelibleLogger)Logger.getLogger(curLoggerName, new IndelibleLoggerFactory());
				loggersForPhases[curPhaseNum] = curLogger;
				curLogger.addAppender(new IndelibleRemoteAppender<T>(curPhase, this));
			}
		}
		remoteLoggersInitialized = true;
	}
	
	@Override
	public IndelibleLogger getDefaultLogger() 
	{
		try {
			if (remoteLoggersInitialized == false)
				initializeRemoteLoggers();
			return loggersForPhases[0];
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return null;
	}

	@Override
	public IndelibleLogger getLoggerForPhase(T phase) 
	{
		try {
			if (remoteLoggersInitialized == false)
				initializeRemoteLoggers();
			return loggersForPhases[phase.ordinal()];
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return null;
	}

	protected synchronized void sendLoggingEvent(T phase, LoggingEvent event) throws IOException
	{
		if (remoteLoggersInitialized == false)
			initializeRemoteLoggers();
		senderStream.writeObject(phase);
		senderStream.writeObject(event);
		// reset makes the stream forget objects already written, so every event is sent whole and
		// none are retained; flush sends the pair at once.
		senderStream.reset();
		senderStream.flush();
	}
	
	public IndelibleLogger getPreflightLogger() 
	{
		try {
			if (remoteLoggersInitialized == false)
				initializeRemoteLoggers();
			return loggersForPhases[0];
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return null;
	}

	@Override
	public IndelibleLogger getPostflightLogger() {
		try {
			if (remoteLoggersInitialized == false)
				initializeRemoteLoggers();
			return loggersForPhases[loggersForPhases.length - 1];
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return null;
	}

}

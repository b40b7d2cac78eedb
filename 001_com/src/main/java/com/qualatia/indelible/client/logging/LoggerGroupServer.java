/*
 * Replays log events that arrive over a loopback socket into a local logger group. The constructor
 * binds the socket and starts a thread running run, which accepts a connection and reads objects
 * in pairs, a phase constant and then a LoggingEvent. Each event goes to the local logger for that
 * phase. getRemoteLoggerGroup wraps this server's address and port for the sending side.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.util.logging.ErrorLogMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class LoggerGroupServer<T extends Enum<?>> implements Runnable 
{
	LocalLoggerGroup<T> loggerGroup;
	ServerSocket serverSocket;
	Thread loggerGroupServerThread;
	Class<T> phasesClass;
	public LoggerGroupServer(LocalLoggerGroup<T> loggerGroup, Class<T> phasesClass) throws IOException
	{
		this.loggerGroup = loggerGroup;
		this.phasesClass = phasesClass;
		this.serverSocket = new ServerSocket();
		// getByName(null) yields the loopback address, and port 0 lets the system pick a free
		// port, which getServerPort reports.
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName(null), 0));
		loggerGroupServerThread = new Thread(this, "LoggerGroupServer");
		loggerGroupServerThread.start();
	}
	
	@Override
	public void run() 
	{
		try 
		{
			// Blocks this thread until a sender connects; only this one connection is read.
			Socket loggerSocket = serverSocket.accept();
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(loggerSocket.getInputStream()));
			Object readIn;
			// The loop ends when a null arrives or readObject throws, for example EOFException
			// once the sender closes.
			while ((readIn = ois.readObject()) != null)
			{
				if (readIn instanceof Enum)
				{
					T phase = (T) readIn;
					readIn = ois.readObject();
					if (readIn instanceof LoggingEvent)
					{
						LoggingEvent loggingEvent = (LoggingEvent)readIn;
						// callAppenders hands the event straight to the logger's appenders and
						// those of its ancestors, with no new level check.
						loggerGroup.getLoggerForPhase(phase).callAppenders(loggingEvent);
					}
				}
			}
		} catch (IOException e) 
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (ClassNotFoundException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			
		}
	}

	public int getServerPort() {
		return serverSocket.getLocalPort();
	}

	public InetAddress getServerAddress() {
		return serverSocket.getInetAddress();
	}
	
	public RemoteLoggerGroup<T> getRemoteLoggerGroup()
	{
		try {
			RemoteLoggerGroup<T> remote = new RemoteLoggerGroup<T>(getServerAddress(), getServerPort(), loggerGroup, phasesClass);
			return remote;
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			return null;
		}
	}
}

/*
 * Relays requests and log messages between the executor and the attached GUI front ends and
 * monitors; the most recently constructed instance is published in the static controlImpl. Each
 * front-end query asks the registered FrontEndRemote objects in turn and drops any remote whose
 * call throws. Some queries launch the GUI through the platform helper, wait for a monitor to
 * register, and retry. logMessage fans each message out to every ExecutorMonitorImpl, prunes
 * monitors that have stopped reading, and keeps the last message so that later monitors start with
 * the current status. Backup server managers are held in a list and looked up by server plan ID.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.FrontEndRemote;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.indelible.client.logging.CompletedMessage;
import com.qualatia.indelible.client.logging.CompletedWithErrorsMessage;
import com.qualatia.indelible.client.mediasets.VolumeInfo;
import com.qualatia.indelible.oid.MediaID;
import com.qualatia.indelible.server.BackupServerManager;
import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.discburning.BurnFailedException;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.remote.RemoteDiscBurning;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessage;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ControlImplBase extends IndelibleUnicastRemoteObject
{
	private static final long serialVersionUID = -1543572288449192498L;
	protected Logger logger;
	public static ControlImplBase controlImpl;
	/**
	 * Front ends registered through addFrontEndRemote; the query methods remove an entry as soon
	 * as a call on it throws.
	 */
	protected Vector<FrontEndRemote> frontEndRemotes = new Vector<FrontEndRemote>();
	protected Vector<ExecutorMonitorImpl> executorMonitors = new Vector<ExecutorMonitorImpl>();
	protected Vector<BackupServerManager> backupServerManagers = new Vector<BackupServerManager>();
	protected ExecutorStatus executorStatus;
	/**
	 * Last message passed to logMessage; getExecutorMonitor replays it to each new monitor unless
	 * the engine is idle.
	 */
	protected LogMessage statusInit;
	public ControlImplBase() throws RemoteException
	{
		super();
		logger = Logger.getLogger(getClass());
		controlImpl = this;
	}
	
	public void addFrontEndRemote(FrontEndRemote newRemote)
	{
		frontEndRemotes.add(newRemote);
	}
	
	public void removeFrontEndRemote(FrontEndRemote remoteToRemove)
	{
		frontEndRemotes.remove(remoteToRemove);
	}
	
	public void addBackupServerManager(BackupServerManager backupServer)
	{
		backupServerManagers.add(backupServer);
	}
	
	public void removeBackupServerManager(BackupServerManager serverToRemove)
	{
		backupServerManagers.remove(serverToRemove);
	}
	/**
	 * Linear search by plan ID that returns null when nothing matches. Managers whose
	 * getServerPlanID throws RemoteException are removed from the list as they are met. A null
	 * serverPlanID throws NullPointerException at the first reachable manager.
	 */
	public BackupServerManager getBackupServerManager(String serverPlanID) throws RemoteException
	{
		Iterator<BackupServerManager> backupServerIterator = backupServerManagers.iterator();
		while (backupServerIterator.hasNext())
		{
			BackupServerManager checkServer = backupServerIterator.next();
			try 
			{
				String checkID = checkServer.getServerPlanID();
				if (!serverPlanID.equals(checkID))
					continue;
				return checkServer;
			} catch (RemoteException e)
			{
				backupServerIterator.remove();
			}
		}
		return null;
	}

	/**
	 * Asks each front end in turn until one returns non-null properties. The loop repeats only
	 * when no front ends are left and no launch has been tried. For example, with one remote that
	 * throws: it is removed, the size becomes 0 with no tries, the loop runs again, the GUI is
	 * launched for userSelecting, and the remote that registered is asked. Returns null if no
	 * front end answers.
	 */
	public BurnSetupProperties selectBurnDevice(RemoteDiscBurning discBurning, String executingBackupName, String newVolumeName, int copyNum, User userSelecting)
	{
		BurnSetupProperties deviceProperties = null;
		int numLaunchTries = 0;
		do 
		{
			if (frontEndRemotes.size() == 0)
			{
				numLaunchTries ++;
				launchGUI(userSelecting);
			}
			if (frontEndRemotes.size() > 0)
			{
				Iterator<FrontEndRemote> ferIterator = frontEndRemotes.iterator();
				while (ferIterator.hasNext())
				{
					FrontEndRemote curFER = ferIterator.next();
					
					try 
					{
						deviceProperties = curFER.selectBurnDevice(discBurning, executingBackupName, newVolumeName, copyNum);
					} catch (Throwable t)
					{
						logger.error(new ErrorLogMessage("Got exception/error selecting burn device {0}", new Serializable[]{t.getLocalizedMessage()}));
						// Removal goes through the iterator, so the Vector can shrink without
						// breaking the ongoing iteration.
						ferIterator.remove();
					}
					if (deviceProperties != null)
						break;
				}
			}
		} while (frontEndRemotes.size() == 0 && numLaunchTries == 0);	// If we had a front end attached, then it went away, just try again
		if (frontEndRemotes.size() == 0)
			logger.error(new ErrorLogMessage("GUI is not running.  Cannot select a burn device"));

		return deviceProperties;		
	}

	/**
	 * Uses the same launch-once retry as selectBurnDevice, but it launches the GUI for every
	 * active GUI user. It also notifies every remaining front end instead of stopping at the
	 * first.
	 */
	public void showUpdateInfo(boolean isAutoUpdate)
	{
		int numLaunchTries = 0;
		do 
		{
			if (frontEndRemotes.size() == 0)
			{
				numLaunchTries ++;
				User [] activeGUIUsers = SystemInfo.getSystemInfo().getActiveGUIUsers();
				for (User launchUser:activeGUIUsers)
				{
					launchGUI(launchUser);					
				}
			}
			if (frontEndRemotes.size() > 0)
			{
				Iterator<FrontEndRemote> ferIterator = frontEndRemotes.iterator();
				while (ferIterator.hasNext())
				{
					FrontEndRemote curFER = ferIterator.next();
					
					try 
					{
						curFER.showUpgradeAvailable(true);
					} catch (Throwable t)
					{
						ferIterator.remove();
					}
				}
			}
		} while (frontEndRemotes.size() == 0 && numLaunchTries == 0);	// If we had a front end attached, then it went away, just try again
		if (frontEndRemotes.size() == 0)
			logger.error(new ErrorLogMessage("GUI is not running.  Could not notify about update"));
	}

	/**
	 * Never launches the GUI, and returns null when there are no front ends or none picks a
	 * volume. The first non-null volume ends the search.
	 */
	public ClientFile selectNextVolumeForRestore(String [] validDeviceNames, 
			MediaID [] validMediaIDs) throws RemoteException, IOException 
	{
		ClientFile returnVolume = null;
		if (frontEndRemotes.size() > 0)
		{
			for (int curFERNum = 0; curFERNum < frontEndRemotes.size(); curFERNum++)
			{
				FrontEndRemote curFER = frontEndRemotes.get(curFERNum);
				try 
				{
					returnVolume = curFER.selectNextVolumeForRestore(validDeviceNames, validMediaIDs);
				} catch (Throwable t)
				{
					logger.error(new ErrorLogMessage("Got exception/error selecting burn device {0}", new Serializable[]{t.getLocalizedMessage()}));
					removeFrontEndRemote(curFER);
					// After removal the next remote shifts into this index, so the decrement keeps
					// it from being skipped. For example, with remotes [A, B], A fails at index 0
					// and is removed; the index becomes -1 and then 0, and B is asked next.
					curFERNum--;
				}
				if (returnVolume != null)
					break;
			}
		}
		return returnVolume;
	}
	
	public ClientFile loadSpecificVolume(VolumeInfo desiredVolume) throws RemoteException, IOException
	{
		ClientFile returnVolume = null;
		if (frontEndRemotes.size() > 0)
		{
			for (int curFERNum = 0; curFERNum < frontEndRemotes.size(); curFERNum++)
			{
				FrontEndRemote curFER = frontEndRemotes.get(curFERNum);
				try 
				{
					returnVolume = curFER.loadSpecificVolume(desiredVolume);
				} catch (Throwable t)
				{
					logger.error(new ErrorLogMessage("Got exception/error selecting burn device {0}", new Serializable[]{t.getLocalizedMessage()}));
					removeFrontEndRemote(curFER);
					curFERNum--;
				}
				if (returnVolume != null)
					break;
			}
		}
		return returnVolume;
	}
	
	/**
	 * Does not stop at the first answer: every front end is asked and the last successful reply
	 * wins. Returns false when no front end answers.
	 */
	public boolean shouldContinueAfterError(BurnFailedException e)
	{
		boolean shouldContinue = false;
		if (frontEndRemotes.size() > 0)
		{
			for (int curFERNum = 0; curFERNum < frontEndRemotes.size(); curFERNum++)
			{
				FrontEndRemote curFER = frontEndRemotes.get(curFERNum);
				try 
				{
					shouldContinue = curFER.shouldContinueAfterError(e);
				} catch (Throwable t)
				{
					logger.error(new ErrorLogMessage("Got exception/error selecting burn device {0}", new Serializable[]{t.getLocalizedMessage()}));
					removeFrontEndRemote(curFER);
					curFERNum--;
				}
			}
		}
		return shouldContinue;
	}
	
	/*
	 * Returns a link to the output aggregator.
	 * 
	 */
	public ExecutorMonitor getExecutorMonitor() throws RemoteException
	{
		// New monitors share executorStatus. A monitor attached while the engine's first status is
		// not idle receives the latest message at once.
		ExecutorMonitorImpl returnMonitor = new ExecutorMonitorImpl(executorStatus, this);
		if (statusInit != null && executorStatus.getEngineStatus()[0] != EngineStatus.kIdle)
		{
			returnMonitor.addMessage(statusInit);
		}
		// Locks the same monitor as logMessage, so a new monitor is not added during fan-out.
		synchronized(executorMonitors)
		{
			executorMonitors.add(returnMonitor);
		}
		return returnMonitor;
	}
	
	/*
	 * Writes a message to the output aggregator
	 * The message is also kept and handed to monitors created later by getExecutorMonitor
	 */
	public void logMessage(LogMessage messageToLog)
	{
		// The launchGUIOnCompletion property controls launching on completion messages. A value of
		// 2 always requires a front end. Any other positive value requires one only for a
		// CompletedWithErrorsMessage whose failed() is true. A value of 0 or less never requires
		// one, and an unparsable value is logged and treated as 1. With no monitors attached, a
		// required front end causes up to two launch attempts.
		int numLaunchTries = 0;
		boolean frontEndRequired = false;
		do
		{
			if (messageToLog instanceof CompletedMessage)
			{
				CompletedMessage completedMessage = (CompletedMessage)messageToLog;
				int launchSetting = 1;
				try
				{
					launchSetting = Integer.parseInt(IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.launchGUIOnCompletion", "1"));
				} catch (NumberFormatException e)
				{
					logger.error(new ErrorLogMessage("launchGUIOnCompletion property is improperly formatted"));
				}
				if (launchSetting == 2)
				{
					frontEndRequired = true;
				}

				if (launchSetting > 0)
				{
					if (completedMessage instanceof CompletedWithErrorsMessage)
					{
						CompletedWithErrorsMessage msg = (CompletedWithErrorsMessage)completedMessage;
						if (launchSetting == 2 || msg.failed())
							frontEndRequired = true;
					}
				}

				if (frontEndRequired && executorMonitors.size() == 0)
				{
					numLaunchTries++;
					User initiatingUser = completedMessage.getInitiatingUser();
					launchGUI(initiatingUser);
				}				
			}
			// Stored before delivery, so a monitor created from now on is seeded with this
			// message.
			statusInit = messageToLog;
			synchronized(executorMonitors)
			{
				Iterator<ExecutorMonitorImpl> monitorIterator = executorMonitors.iterator();
				while (monitorIterator.hasNext())
				{
					long now = System.currentTimeMillis();
					ExecutorMonitorImpl curMonitor = monitorIterator.next();
					// Staleness rule: a monitor with more than 100 queued messages, or one not
					// read for over 500000 ms (500 s), is removed and closed and does not get this
					// message.
					long timeDelta = now - curMonitor.getLastStatusReadTime();
					int messageQueueSize = curMonitor.messageQueue.size();
					// Drop monitors that have stopped reading their messages
					if (messageQueueSize > 100 || timeDelta > 500000)
					{
						monitorIterator.remove();
						curMonitor.close();
					}
					else
						curMonitor.addMessage(messageToLog);
				}
			}
		} while (frontEndRequired && numLaunchTries < 2 && executorMonitors.size() == 0);
	}
	
	/**
	 * Asks the platform helper to start the GUI for the user, then polls once a second, for up to
	 * 30 seconds, until any monitor registers. This blocks the calling thread. An interrupt logs
	 * and ends the wait early.
	 */
	private void launchGUI(User initiatingUser)
	{
		logger.error(new ErrorLogMessage("GUI is not running.  Attempting to launch"));
		if (ExecutorPlatformSpecific.getPlatformSpecific().launchGUI(initiatingUser))
		{

		}
		try
		{
			for (int totalSleeps = 0; executorMonitors.size() == 0 && totalSleeps < 30; totalSleeps++)
				Thread.sleep(1000);
		} catch (InterruptedException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}
	
	/*
	 * Release the executor monitor and stop sending messages
	 */
	public void releaseExecutorMonitor(ExecutorMonitorImpl impl)
	{
		// Once removed, the monitor gets no further messages from logMessage.
		executorMonitors.remove(impl);
	}

	/**
	 * Every front end is asked and the last successful reply wins; the default stays in place when
	 * there are none or all fail.
	 */
	public int useLimitedPrestagingSpaceOK(long spaceAvailable, long prestagingSpaceAvailable, long totalSpaceAvailable,
			User initiatingUser)
	{
		// If we can't find a front end to ask then use the space
		int useAvailableSpace	= 1;
		if (frontEndRemotes.size() > 0)
		{
			for (int curFERNum = 0; curFERNum < frontEndRemotes.size(); curFERNum++)
			{
				FrontEndRemote curFER = frontEndRemotes.get(curFERNum);
				try 
				{
					useAvailableSpace = curFER.useLimitedPrestagingSpaceOK(spaceAvailable, prestagingSpaceAvailable, totalSpaceAvailable);
				} catch (Throwable t)
				{
					logger.error(new ErrorLogMessage("Got exception/error when asking about limited prestaging space", new Serializable[]{t.getLocalizedMessage()}), t);
					removeFrontEndRemote(curFER);
					curFERNum--;
				}
			}
		}
		return useAvailableSpace;
	}
}

/*
 * Runs a restore session's inventory load on a background thread and reports its progress and
 * outcome. loadInventory registers the model as a log-message target of the executor monitor
 * manager, and InventoryParseProgress messages from it are forwarded to the controller. When the
 * load ends, with or without error, the target is removed and two property changes announce that
 * the load finished and with which result code. setRemoteRestoreSession, setExecutorMonitorManager
 * and setController must be called before loading.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutorMonitorManager;
import com.qualatia.indelible.client.logging.InventoryParseProgress;
import com.qualatia.indelible.client.logging.LogMessageTarget;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.NotFinalDiscException;
import com.qualatia.indelible.server.RemoteRestoreSession;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessage;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class InventoryParseProgressModel extends IndelibleChangeModel implements Runnable, LogMessageTarget
{
	public static final String kInventoryLoadedPropertyName = "inventoryLoaded";
	/**
	 * Fired from false to true once per load; the controller closes the dialog on it.
	 */
	static final String kInventoryLoadFinishedPropertyName = "loadFinished";
	/**
	 * Result codes sent as the new value of the kInventoryLoadedPropertyName event.
	 */
	public static final int kInventoryLoadedSuccessfully = 1;
	public static final int kInventoryLoadFailed = 2;
	public static final int kNotFinalDisc = 3;
	private InventoryParseProgressController	controller;
	private RemoteRestoreSession rrs;
	private boolean inventoryLoading = false;
	private ExecutorMonitorManager emm;
	
	public void setRemoteRestoreSession(RemoteRestoreSession rrs)
	{
		this.rrs = rrs;
	}

	public void setBackupSource(BackupSrc source)
	{
		try
		{
			rrs.setRestoreSource(source);
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			// Turns the remote failure into an unchecked error after logging it.
			throw new InternalError("Exception while setting restore source");
		}
	}

	public void setExecutorMonitorManager(ExecutorMonitorManager emm)
	{
		this.emm = emm;
	}

	public void loadInventory()
	{
		Thread loadThread = new Thread(this, "Inventory Load Thread");
		// Set before the thread starts, so isInventoryLoading reads true right after this returns
		// unless the load has already ended.
		inventoryLoading = true;
		// The target is added before the thread starts, so the load's first progress messages are
		// not missed.
		emm.addLogMessageTarget(this);
		loadThread.start();
	}

	@Override
	public void run()
	{
		// Stays failed unless the load succeeds or reports NotFinalDisc, so any other Throwable
		// yields kInventoryLoadFailed.
		int inventoryLoadResult = kInventoryLoadFailed;
		try
		{
			rrs.loadInventory();
			inventoryLoadResult = kInventoryLoadedSuccessfully;
		}
		catch (NotFinalDiscException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Disc is not the final disc in the set"));
			inventoryLoadResult = kNotFinalDisc;
		}
		catch (Throwable e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		finally
		{
			// The finally block removes the target, clears the flag and fires both events on every
			// exit path.
			emm.removeLogMessageTarget(this);
			inventoryLoading = false;
			firePropertyChange(kInventoryLoadFinishedPropertyName, false, true);
			firePropertyChange(kInventoryLoadedPropertyName, 0, inventoryLoadResult);
		}
	}

	public void setController(InventoryParseProgressController controller)
	{
		this.controller = controller;
	}

	public void abort()
	{
		try
		{
			rrs.abortInventoryLoad();
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	@Override
	public void updateFromMessage(LogMessage message)
	{
		// Messages of any other type are ignored.
		if (message instanceof InventoryParseProgress)
		{
			InventoryParseProgress progress = (InventoryParseProgress)message;
			controller.updateProgress(progress.getTotalBytesToParse(), progress.getBytesParsed());
		}
	}

	public boolean isInventoryLoading()
	{
		return inventoryLoading;
	}

}

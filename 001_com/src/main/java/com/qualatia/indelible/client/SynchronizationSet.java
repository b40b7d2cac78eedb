/*
 * Describes a synchronization set that pairs a primary and a secondary local file-system backup
 * destination and keeps them linked. Each setter calls compareAndUpdateSources. Once both sides
 * are present, that method cross-links them and resets their last-sync time whenever the link is
 * missing or points elsewhere, then writes both. getLastSyncTime reads both stored times and
 * treats any disagreement as never synchronized. Storage errors in these paths are logged and
 * swallowed; only writeInfo passes them to the caller.
 */
package com.qualatia.indelible.client;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import com.qualatia.indelible.client.executor.SynchronizationOptions;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.util.ClientFile;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class SynchronizationSet extends OperationSet
{
	static final long serialVersionUID = 6455170747549076145L;
	LocalFSBackupDest primary;
	LocalFSBackupDest secondary;
	Date lastSyncTime;

	SynchronizationOptions options;
	
	/**
	 * Resolved once when the class loads, and shown in place of any destination that is null.
	 */
	private static String notSelectedStr = Internationalization.__("<not selected>");

	public SynchronizationSet()
	{
		
	}
	@Override
	public String getLongDescription() 
	{	
		// Primary must be set here because its options are read; the static overload below accepts
		// null destinations.
		return getLongDescription(primary, secondary, primary.getOptions());
	}
	public static String getLongDescription(LocalBackupDest primary, LocalBackupDest secondary, BackupDestOption options)
	{
		
		StringBuffer displayStringBuf = new StringBuffer();
		String primaryStr;
		if (primary != null)
			primaryStr = primary.toString();
		else
			primaryStr = notSelectedStr;
		String secondaryStr;
		if (secondary != null)
			secondaryStr = secondary.toString();
		else
			secondaryStr = notSelectedStr;
		displayStringBuf.append(MessageFormat.format(Internationalization.__("Synchronize {0} and {1}"), primaryStr, secondaryStr));
		displayStringBuf.append("\n");
		// Only the three codes listed add a sentence; any other value leaves the text ending in
		// the newline above.
		switch(options.getMissingItemAction())
		{
		case	256:
			displayStringBuf.append(Internationalization.__("Items which are present in the destination but not the source will be left in place"));
			break;
		case	512:
			displayStringBuf.append(Internationalization.__("Items which are present in the destination but not the source will be deleted"));
			break;
		case 1024:
			displayStringBuf.append(Internationalization.__("Items which are present in the destination but not the source will be moved to the trash"));
			break;
		}
		return displayStringBuf.toString();
		
	}
	@Override
	public String getShortDescription() 
	{
		return MessageFormat.format(Internationalization.__("Synchronize {0} and {1}"), primary, secondary);
	}

	@Override
	public String getDefaultName() 
	{
		return Internationalization.__("Synchronize");
	}
	@Override
	public boolean isFileIncluded(ClientFile checkFile) 
	{
		return false;
	}
	void compareAndUpdateSources()
	{
		// This does nothing until both sides are set, so only the setter call that completes the
		// pair can relink them.
		if (primary == null || secondary == null)
			return;
		String primaryRootPath = null, secondarySourcePath = null;
		File primarySyncSource = primary.getSyncSource();
		File secondarySyncSource = secondary.getSyncSource();
		if (secondarySyncSource != null)
			secondarySourcePath = secondary.getSyncSource().getAbsolutePath();
		if (primarySyncSource != null)
			primaryRootPath = primary.getRoot().getAbsolutePath();
		// Only the secondary's sync source is compared with the primary's root. The null checks
		// come first, so equals is never reached with a null path. If the secondary already points
		// at the primary's root, nothing is rewritten.
		if (secondarySyncSource == null|| primarySyncSource == null || !secondarySourcePath.equals(primaryRootPath))
		{
			secondary.setSyncSource(primary.getRoot());
			primary.setSyncSource(secondary.getRoot());
			// Epoch zero is given to both sides so that they agree on a last-sync time after
			// relinking.
			lastSyncTime = new Date(0);
			primary.setLastSyncTime(lastSyncTime);
			secondary.setLastSyncTime(lastSyncTime);
			try
			{
				primary.writeInfo();
				secondary.writeInfo();
			} catch (IOException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
			} catch (KeysDontMatchException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception KeysDontMatchException"), e);
			}
		}
	}
	public void setPrimary(LocalFSBackupDest primary)
	{
		this.primary = primary;
		compareAndUpdateSources();
	}
	
	public void setSecondary(LocalFSBackupDest secondary)
	{
		this.secondary = secondary;
		compareAndUpdateSources();
	}
	
	public LocalFSBackupDest getPrimary()
	{
		return primary;
	}
	
	public LocalFSBackupDest getSecondary()
	{
		return secondary;
	}
	
	public Date getLastSyncTime()
	{
		try
		{
			primary.readLastSyncDate();
			secondary.readLastSyncDate();
			// If the stored times disagree, for example 5000 ms on one side and 7000 on the other,
			// both are reset to epoch zero and written back. If they match, the primary's time is
			// used.
			if (primary.getLastSyncTime().getTime() != secondary.getLastSyncTime().getTime())
			{
				lastSyncTime = new Date(0);
				primary.setLastSyncTime(lastSyncTime);
				secondary.setLastSyncTime(lastSyncTime);
						primary.writeInfo();
						secondary.writeInfo();
			}
			else
				lastSyncTime = primary.getLastSyncTime();
			Logger.getLogger(getClass()).debug(new DebugLogMessage("lastSyncTime = {0}", (lastSyncTime.getTime())));
		}catch (IOException e)
		{
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
		} catch (KeysDontMatchException e)
		{
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new ErrorLogMessage("Caught exception KeysDontMatchException"), e);
		}
		// On an I/O or key-mismatch error, the previously cached value is returned, which may be
		// null if nothing ever set it.
		return lastSyncTime;
	}
	public void setLastSyncTime(Date lastSyncTime)
	{
		// This updates the cached value and both destinations without calling writeInfo.
		this.lastSyncTime = lastSyncTime;
		primary.setLastSyncTime(lastSyncTime);
		secondary.setLastSyncTime(lastSyncTime);
	}
	public SynchronizationOptions getOptions()
	{
		return options;
	}
	public void setOptions(SynchronizationOptions options)
	{
		this.options = options;
	}
	public void writeInfo() throws IOException, KeysDontMatchException
	{
		primary.writeInfo();
		secondary.writeInfo();		
	}
}

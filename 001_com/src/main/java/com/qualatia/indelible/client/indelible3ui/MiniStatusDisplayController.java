/*
 * Turns MiniStatusDisplayModel property-change events into calls on a MiniStatusDisplayViewIF, and
 * sends the view's button presses back to the model. setModel subscribes to four named properties
 * and then schedules one refresh on the UI thread, so a view built after the model already has
 * state is filled in at once. The application status picks the coarse display mode and starts or
 * stops the model's idle loop. The executor status lays out the labels and widgets for each phase
 * of an operation. The "fieldsChanged" bit mask drives smaller updates within that layout. The
 * view has a primary (…1) and a secondary (…2) set of fields, and most progress text is sent to
 * one or the other depending on whether the executor is copying and scanning at the same time.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.executor.EngineStatus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.MessageFormat;

public class MiniStatusDisplayController 
{
	/**
	 * Set once by the constructor and used by every update method.
	 */
	private MiniStatusDisplayViewIF view;
	/**
	 * Stays null until setModel runs, so setModel must be called before any handler, button method
	 * or executorStatusChanged, because each of them dereferences the model.
	 */
	private MiniStatusDisplayModel model;
	
	public MiniStatusDisplayController(MiniStatusDisplayViewIF view)
	{
		this.view = view;
	}

	public void setModel(MiniStatusDisplayModel newModel)
	{
		model = newModel;		// We expect the model to already be created
		// Each listener only forwards to one controller method, so the model's property names are
		// the only link between the model and these handlers.
		model.addPropertyChangeListener("applicationStatus", new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt) 
					{
						applicationStatusChanged();
					}
				});

		model.addPropertyChangeListener("fieldsChanged", new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt) 
					{
						fieldsChanged(evt);
					}
				});
		model.addPropertyChangeListener("switchIdle", new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt) 
					{
						updateIdleDisplay();
					}
				});
		model.addPropertyChangeListener("executorStatus", new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt) 
					{
						executorStatusChanged();
					}
				});

		// No change event fires for the state the model already had, so both status handlers run
		// once here to bring the view in line. They run through the factory's UI-thread runner
		// rather than directly on the caller's thread.
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
			{
				@Override
				public void runTrapped()
				{
					applicationStatusChanged();
					executorStatusChanged();
				}
			});
	}
	
	/**
	 * This method is called by the model to update the view after the ApplicationStatus has changed.
	 */
	public void applicationStatusChanged()
	{
		// Any status not listed below leaves the view as it was. kAccessingBSS shows the same
		// "Connecting to Executor..." text as kConnectingExecutor.
		switch (model.getApplicationStatus())
		{
			case kInitializing:
				view.setDisplayMode(MiniStatusDisplayModel.MiniStatusDisplayMode.kInitializing);
				view.setInitializingMessage(Internationalization.__("Initializing..."));
				break;
			case kConnectingExecutor:
				view.setDisplayMode(MiniStatusDisplayModel.MiniStatusDisplayMode.kInitializing);
				view.setInitializingMessage(Internationalization.__("Connecting to Executor..."));
				break;
			case kAccessingBSS:
				view.setDisplayMode(MiniStatusDisplayModel.MiniStatusDisplayMode.kInitializing);
				view.setInitializingMessage(Internationalization.__("Connecting to Executor..."));
				break;
			case kIdle:
				view.setDisplayMode(MiniStatusDisplayModel.MiniStatusDisplayMode.kIdle);
				// The idle loop runs only while the application is idle and stops as soon as an
				// operation starts. updateIdleDisplay handles the model's "switchIdle" events.
				model.startIdleLoop();
				break;
			case kOperationInProgress:
				view.setDisplayMode(MiniStatusDisplayModel.MiniStatusDisplayMode.kOperationInProgress);
				model.stopIdleLoop();
				break;
		}
	}
	
	/**
	 * Runs on every "switchIdle" event and scrolls the view to whatever idle string the model
	 * holds at that moment.
	 */
	public void updateIdleDisplay()
	{
		view.idleScrollTo(model.getIdleDisplayString());
	}
	
	/**
	 * The formats are built once from the translated patterns and reused for every update, which
	 * keeps per-event work small.
	 */
	MessageFormat mbytesProgress = new MessageFormat(Internationalization.__("{0} of {1} MB"));
	MessageFormat filesProgress = new MessageFormat(Internationalization.__("{0} of {1}"));
	MessageFormat shortFilesProgress = new MessageFormat(Internationalization.__("{0}/{1}"));
	/**
	 * Keeps the last composed "directory + separator + file name" path between calls. Bit 2
	 * depends on it to reuse the directory prefix without rebuilding it.
	 */
	private StringBuffer dispStringBuf = new StringBuffer();

	/**
	 * The event's new value is a bit mask of the model fields that changed.
	 */
	public void fieldsChanged(PropertyChangeEvent evt) 
	{
		String fileProgressString;
		// Each bit of the mask is tested on its own, so one event can trigger several of the
		// blocks below. For example, 0x5 sets bits 1 and 4: the path is rebuilt and the file
		// progress is reset.
		int fieldsChanged = (Integer) evt.getNewValue();
		// Bit 1: the directory may have changed, so the whole path is rebuilt from scratch.
		if ((fieldsChanged & 1) != 0)
		{
			dispStringBuf.setLength(0);
			dispStringBuf.append(model.getBackupDirectoryName());
			dispStringBuf.append(File.separator);
			dispStringBuf.append(model.getFileName());
			setPathname(dispStringBuf.toString());
		}
		// Bit 2: only the file name changed. The buffer is cut back to the directory plus one
		// separator character, and the new name is appended. For example, with directory "D" and
		// buffer "D/a.txt" (length 7 > 1), the buffer is deleted from index 2 to "D/" and becomes
		// "D/b". If the buffer is no longer than the directory name, nothing is deleted.
		if ((fieldsChanged & 2) != 0)
		{
			String directoryName = model.getBackupDirectoryName();
			
			if (dispStringBuf.length() > directoryName.length())
				dispStringBuf.delete(directoryName.length() + 1, dispStringBuf.length());
			dispStringBuf.append(model.getFileName());
			setPathname(dispStringBuf.toString());
		}
        if ((fieldsChanged & 4) != 0)
        {
        	// Bit 4: a new file has started. A file over 1 MB shows "0 of N MB", so 5 gives "0 of
        	// 5 MB". A length of 0 or 1 hides the file-progress field instead.
        	int curFileLen = model.getMegabytesLength(); 
        	if (curFileLen > 1)
        	{
        		fileProgressString = mbytesProgress.format(new Object[]{new Integer(0), new Integer(curFileLen)});
        		setFileProgress(Internationalization.__("File Progress:"), fileProgressString);
        	}
        	else
        	{
        		hideFileProgress();
        	}
        }
        if ((fieldsChanged & 8) != 0)
        {
        	// Bit 8 updates the same text with the current megabyte count, using the same
        	// threshold of more than 1. At or below that threshold it does nothing and leaves in
        	// place whatever bit 4 last did.
        	if (model.getMegabytesLength() > 1)
        	{
        		fileProgressString = mbytesProgress.format(new Object[]{new Long(model.getMegabytesProgress()), new Long(model.getMegabytesLength())});
        		setFileProgress(Internationalization.__("File Progress:"), fileProgressString);
        	}
        }

        // Bit 0x4000: shows a directory-scan count, "checked of total", under the "Dir scan:"
        // label in whichever field set is active.
        if ((fieldsChanged & 0x4000) != 0)
        {
    		fileProgressString = filesProgress.format(new Object[]{new Integer(model.getFileCheckedNum()), new Integer(model.getTotalFilesToCheck())});
    		setFileProgress(Internationalization.__("Dir scan:"), fileProgressString);
        }
    	// Read once, so every later branch in this call uses the same status even if the model
    	// changes in the meantime.
    	EngineStatus executorStatus = model.getExecutorStatus();
        // Bits 0x10 and 0x20 always reach this block. The scan bits 0x200 and 0x400 reach it only
        // while copying and scanning at once. When none of these apply, the current-file text is
        // cleared in the else branch. When the condition holds but the status is not one of the
        // copying states, nothing changes.
        if ((fieldsChanged & 0x10) != 0 || (fieldsChanged & 0x20) != 0 ||
        		(executorStatus == EngineStatus.kBackupCopyingAndScanning &&
        		((fieldsChanged & 0x200) != 0 || (fieldsChanged & 0x400) != 0)))
        {
        	if (executorStatus == EngineStatus.kBackupCopying ||
        		executorStatus == EngineStatus.kPreStagingDisc ||
        		executorStatus == EngineStatus.kRestoreCopying ||
        		executorStatus == EngineStatus.kSynchronizing ||
        		executorStatus == EngineStatus.kBackupCopyingAndScanning)
        	{
        		String currentFileOfInfo;
        		// Below 1,000,000 the longer "{0} of {1}" form is used. From 1,000,000 upward the
        		// shorter "{0}/{1}" form is used, so 999999 gives "999,999 of …" but 1000000 gives
        		// "1,000,000/…" under an English locale's number grouping.
        		if (model.getCurFileNum() < 1000000)
        			currentFileOfInfo = filesProgress.format(new Object[]{new Integer(model.getCurFileNum()), new Integer(model.getTotalNumberOfFiles())});
        		else
        			currentFileOfInfo = shortFilesProgress.format(new Object[]{new Integer(model.getCurFileNum()), new Integer(model.getTotalNumberOfFiles())});
        		if (usePrimaryFieldsForBackupInfo())
        			view.setCurrentFileOfInfo1(currentFileOfInfo);
        		else
        			view.setCurrentFileOfInfo2(currentFileOfInfo);
        		// Switches both bars to determinate progress. The mini bar's maximum is the total
        		// file count and its value is the current file number.
        		view.setIndeterminate(false);
        		view.updateProgressBar();
        		view.setDisplayMode(MiniStatusDisplayModel.MiniStatusDisplayMode.kOperationInProgress);
        		view.showProgressBar(true);
        		view.setMiniProgressBarIndeterminate(false);
        		view.setMiniProgressBarMaxValue(model.getTotalNumberOfFiles());
        		view.setMiniProgressbarValue(model.getCurFileNum());
        	}
        }
        else
        {
        	if (usePrimaryFieldsForBackupInfo())
        		view.setCurrentFileOfInfo1("");
        	else
        		view.setCurrentFileOfInfo2("");
        }
        // Bit 0x400 always writes the files-selected count to the primary field. During copying
        // and scanning, the primary fields form the scanning column.
        if ((fieldsChanged & 0x400) != 0)
        {
        	view.setFileProgress1(Long.toString(model.getFilesSelected()));
        }
        // Runs after the block above. When 0x200 arrives during copying and scanning, the mini bar
        // that block just made determinate ends up indeterminate. Under any other status, the else
        // branch first clears primary field 1, and this line then refills it with the scanned
        // count.
        if ((fieldsChanged & 0x200) != 0)
        {
        	view.setCurrentFileOfInfo1(Long.toString(model.getFilesScanned()));
        	view.setMiniProgressBarIndeterminate(true);
        	view.updateProgressBar();
        }
        // Bit 0x100: shows the directory being scanned and puts the main bar into indeterminate
        // mode, since no total is known.
        if ((fieldsChanged & 0x100) != 0)
        {
        	view.setPathname1(model.getScanningDirName());
        	view.setIndeterminate(true);
        	view.updateProgressBar();
        }
        // Bit 0x800: a null removed path is ignored. Otherwise the label depends on whether old
        // versions or missing items are being removed.
        if ((fieldsChanged & 0x800) != 0)
        {
        	String removedPath = model.getRemovedFileName();
        	if (removedPath != null)
        	{
        		view.setIndeterminate(true);
        		String fileOfInfo;
        		if (executorStatus == EngineStatus.kRemovingOldVersion)
        			fileOfInfo = Internationalization.__("Removing old version file");
        		else
        			fileOfInfo = Internationalization.__("Removing missing item");
        		view.updateProgressBar();
        		if (usePrimaryFieldsForBackupInfo())
        		{
        			view.setPathname1(removedPath);
            		view.setCurrentFileOfInfo1(fileOfInfo);
        		}
        		else
        		{
        			view.setPathname2(removedPath);
            		view.setCurrentFileOfInfo2(fileOfInfo);
        		}
        	}
        }
        // Either burn bit re-reads the burn state. Values 0 to 9 each map to a label, and any
        // other value leaves the disc-burning display unchanged.
        if ((fieldsChanged & 0x2000) != 0 ||
        	(fieldsChanged & 0x1000) != 0)
        {
        	switch(model.getBurnState())
        	{
        	case 0:
        		setBurnStateInfo(Internationalization.__("Preparing..."), false, model.getBurnProgress());
        		break;
        		
        	case 1:
        		setBurnStateInfo(Internationalization.__("Erasing..."), false, model.getBurnProgress());
        		break;
        		
        	case 2:
        		setBurnStateInfo(Internationalization.__("Burning..."), false, model.getBurnProgress());
        		break;
        		
        	case 3:
        		setBurnStateInfo(Internationalization.__("Finishing..."), true, model.getBurnProgress());
        		break;
        		
        	case 4:
        		setBurnStateInfo(Internationalization.__("Verifying..."), false, model.getBurnProgress());
        		break;
        		
        	case 5:
        		setBurnStateInfo(Internationalization.__("Aborting..."), true, model.getBurnProgress());
        		break;
        		
        	case 6:
        		setBurnStateInfo(Internationalization.__("Opening track..."), false, model.getBurnProgress());
        		break;
        		
        	case 7:
        		setBurnStateInfo(Internationalization.__("Closing track..."), false, model.getBurnProgress());
        		break;
        		
        	case 8:
        		setBurnStateInfo(Internationalization.__("Opening session..."), false, model.getBurnProgress());
        		break;
        		
        	case 9:
        		setBurnStateInfo(Internationalization.__("Closing session..."), false, model.getBurnProgress());
        		break;
        	}
        }
	}

	/**
	 * Sends the label and the numeric burn progress to the view. The indeterminate flag is not
	 * passed on.
	 */
	private void setBurnStateInfo(String progressLabel,
			boolean indeterminate, double burnProgress) 
	{
		view.setDiscBurningProgressLabelStr(progressLabel);
		view.setDiscBurningProgress(burnProgress);
	}

	/**
	 * Hides only the file-progress field in the active set, leaving its last text as it was.
	 */
	private void hideFileProgress()
	{
		if (usePrimaryFieldsForBackupInfo())
			view.showFileProgress1(false);
		else
			view.showFileProgress2(false);
	}
	
	/**
	 * Makes the active set's file-progress field visible before filling in its label and value, so
	 * a field hidden earlier by hideFileProgress shows again.
	 */
	private void setFileProgress(String progressLabel, String fileProgressString)
	{
		if (usePrimaryFieldsForBackupInfo())
		{
			view.showFileProgress1(true);
			view.setActionProgressLabel1(progressLabel);
			view.setFileProgress1(fileProgressString);
		}
		else
		{
			view.showFileProgress2(true);
			view.setActionProgressLabel2(progressLabel);
			view.setFileProgress2(fileProgressString);
		}
	}
	
	/**
	 * Routes the path to pathname 1, or to pathname 2 while the backup is copying and scanning at
	 * once.
	 */
	private void setPathname(String pathname)
	{
		if (usePrimaryFieldsForBackupInfo())
			view.setPathname1(pathname);
		else
			view.setPathname2(pathname);
	}
	
	/**
	 * Runs for every "executorStatus" event and once from setModel. It always reads the model's
	 * current status rather than the event's value.
	 */
	public void executorStatusChanged()
	{
		setExecutorStatus(model.getExecutorStatus());
	}

	/**
	 * Initialize the fields in the window for the specified executor status
	 */
	void setExecutorStatus(EngineStatus newStatus)
	{
		// A null status is ignored and the view is left as it was.
		if (newStatus == null)
			return;
		// Each case sets the labels, visibility and button state for one phase. The three scanning
		// states share one layout, and any status without a case falls to default and changes
		// nothing.
		switch (newStatus)
		{
			case kBackupScanning:
			case kRestoreScanning:
			case kSynchronizeScanning:
				view.setExecutingSetName(model.getExecutingPlanName());
				view.setCurrentFileOfInfo1("");
				view.setPathname1("");
				view.setFileProgress1("");
				view.setActionString1(Internationalization.__("Scanning..."));
				view.setActionLabel1(Internationalization.__("Scanned:"));
				view.setActionProgressLabel1(Internationalization.__("Selected:"));
				view.showFileProgress1(true);
				view.showFileProgress2(false);
				view.setIndeterminate(true);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setScanningAndBackingUp(false);
				view.setBackupProgressLabelText(Internationalization.__("Backup Progress:"));
				break;
				
			case kRetrievingInventory:
				view.setExecutingSetName(model.getExecutingPlanName());
				view.setCurrentFileOfInfo1("");
				view.setPathname1("");
				view.setFileProgress1("");
				view.setActionString1(Internationalization.__("Retrieving inventory..."));
				view.setActionLabel1("");
				view.setActionProgressLabel1("");
				view.showFileProgress1(true);
				view.showFileProgress2(false);
				view.setIndeterminate(true);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setScanningAndBackingUp(true);
				break;
				
			// Uses both columns. Column 1 shows scanning counts and column 2 shows backup
			// progress. The field-routing helpers send per-file updates to column 2 in this state
			// only.
			case kBackupCopyingAndScanning:
				view.setExecutingSetName(model.getExecutingPlanName());
				view.setCurrentFileOfInfo1("");
				view.showFileProgress1(true);
				view.setFileProgress1("");
				view.showFileProgress2(false);
				view.setFileProgress2("");
				view.setActionString1(Internationalization.__("Scanning:"));
				view.setActionString2(Internationalization.__("Backing up:"));
				view.setActionLabel1(Internationalization.__("Scanned:"));
				view.setActionProgressLabel1(Internationalization.__("Selected:"));
				view.setActionLabel2(Internationalization.__("Backed up:"));
				view.setCurrentFileOfInfo1("");
				view.setActionProgressLabel2(Internationalization.__("File progress:"));
				view.setCurrentFileOfInfo1("");
				view.setCurrentFileOfInfo2("");
				view.setIndeterminate(true);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setScanningAndBackingUp(true);
				view.setBackupProgressLabelText(Internationalization.__("Backup Progress:"));
				break;
				
			case kBackupCopying:
				view.setExecutingSetName(model.getExecutingPlanName());
				view.setActionString1(Internationalization.__("Backing up:"));
				view.setActionString2("");
				view.showFileProgress1(false);
				view.showFileProgress2(false);
				view.setActionLabel1(Internationalization.__("File:"));
				view.setActionProgressLabel1(Internationalization.__("File Progress:"));
				view.setCurrentFileOfInfo1("");
				view.setPathname1("");
				view.setIndeterminate(false);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setScanningAndBackingUp(false);
				view.setBackupProgressLabelText(Internationalization.__("Backup Progress:"));
				break;
				
			case kPreStagingDisc:
				view.setExecutingSetName(model.getExecutingPlanName());
				view.setActionString1(Internationalization.__("PreStaging..."));
				view.showFileProgress1(false);
				view.showFileProgress2(false);
				view.setActionLabel1(Internationalization.__("File:"));
				view.setActionProgressLabel1(Internationalization.__("File Progress:"));
				view.setCurrentFileOfInfo1("");
				view.setPathname1("");
				view.setIndeterminate(false);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setBackupProgressLabelText(Internationalization.__("Backup Progress:"));
				break;
				
			// The pause button stays visible but is disabled while a disc is being created, and
			// the disc-burning progress is shown in this state only.
			case kBurningDisc:
				view.setExecutingSetName(model.getExecutingPlanName());
				view.setActionString1(Internationalization.__("Creating disc..."));
				view.showFileProgress1(false);
				view.showFileProgress2(false);
				view.setActionLabel1(Internationalization.__("File:"));
				view.setActionProgressLabel1(Internationalization.__("File Progress:"));
				view.setCurrentFileOfInfo1("");
				view.setPathname1("");
				view.setFileProgress1("");
				view.setIndeterminate(false);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.enablePauseButton(false);
				view.showDiscBurningProgress(true);
				view.setBackupProgressLabelText(Internationalization.__("Backup Progress:"));
				break;
				
			// The pause button is shown first and then replaced by the run button, so the final
			// state offers resume.
			case kBackupPaused:
				view.setExecutingSetName(model.getExecutingPlanName());
				view.setActionLabel1(Internationalization.__("File:"));
				view.setActionProgressLabel1(Internationalization.__("File Progress:"));
				view.setCurrentFileOfInfo1("");
				view.setPathname1("");
				view.setIndeterminate(false);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setActionString1(Internationalization.__("Paused..."));
				view.updateProgressBar();
				view.showRunButton();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				break;
				
			// Clears the plan name instead of showing it, as every restore state here does.
			case kRestorePaused:
				view.setExecutingSetName("");
				view.setActionString1(Internationalization.__("Restoring:"));
				view.setActionLabel1(Internationalization.__("File:"));
				view.setActionProgressLabel1(Internationalization.__("File Progress:"));
				view.setCurrentFileOfInfo1("");
				view.setPathname1("");
				view.setIndeterminate(false);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setActionString1(Internationalization.__("Paused..."));
				view.updateProgressBar();
				view.showRunButton();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				break;
				
			case kRestoreCopyingAndScanning:
				view.setExecutingSetName("");
				view.setActionString1(Internationalization.__("Restoring:"));
				view.showFileProgress1(true);
				view.showFileProgress2(false);
				view.setActionLabel1("");
				view.setActionProgressLabel1(Internationalization.__("File Progress:"));
				view.setPathname1("");
				view.setIndeterminate(true);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setBackupProgressLabelText(Internationalization.__("Restore Progress:"));
				break;
		
			case kRestoreCopying:
				view.setExecutingSetName("");
				view.setActionString1(Internationalization.__("Restoring:"));
				view.showFileProgress1(false);
				view.showFileProgress2(false);
				view.setActionLabel1(Internationalization.__("File:"));
				view.setActionProgressLabel1(Internationalization.__("File Progress:"));
				view.setCurrentFileOfInfo1("");
				view.setPathname1("");
				view.setIndeterminate(false);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setBackupProgressLabelText(Internationalization.__("Restore Progress:"));
				break;
				
			case kRemovingOldVersion:
				view.setExecutingSetName(model.getExecutingPlanName());
				view.setActionLabel1(Internationalization.__("Scanned:"));
				view.setActionString1(Internationalization.__("Cleaning..."));
				view.setActionProgressLabel1(Internationalization.__("Removed:"));
				view.setIndeterminate(true);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setCurrentFileOfInfo1("");
				break;
				
			// Losing the executor is final. The connection-lost dialog is shown and then the app
			// exits with status 1.
			case kNotRunning:
				view.setActionString1(Internationalization.__("Executor not running"));
				view.setIndeterminate(true);
				view.enableButtons(false);
				view.showPauseButton();
				view.showDiscBurningProgress(false);
				MVCFactory.getMVCFactory().showConnectionLostWithExecutorDialog();
				MVCFactory.getMVCFactory().exitApp(1);
				break;
				
			case kSynchronizing:
				view.setExecutingSetName(model.getExecutingPlanName());
				view.setActionString1(Internationalization.__("Synchronizing"));
				view.showFileProgress1(false);				
				view.setActionLabel1("");
				view.setActionProgressLabel1(Internationalization.__("File Progress:"));
				view.setCurrentFileOfInfo1("");
				view.setPathname1("");
				view.setIndeterminate(false);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setBackupProgressLabelText(Internationalization.__("Synchronize Progress:"));
				break;
				
			case kSynchronizePaused:
				view.setExecutingSetName(model.getExecutingPlanName());
				view.setActionString1(Internationalization.__("Synchronizing"));
				view.setActionLabel1(Internationalization.__("File:"));
				view.setActionProgressLabel1(Internationalization.__("File Progress:"));
				view.setCurrentFileOfInfo1("");
				view.setPathname1("");
				view.setIndeterminate(false);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setActionString1(Internationalization.__("Paused..."));
				view.updateProgressBar();
				view.showRunButton();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				break;
				
			// Buttons are disabled until a later status enables them.
			case kStartingOperation:
				view.setExecutingSetName(model.getExecutingPlanName());
				view.setActionString1(Internationalization.__("Starting"));
				view.setCurrentFileOfInfo1("");
				view.setPathname1("");
				view.setFileProgress1("");				
				view.setActionLabel1("");
				view.setActionProgressLabel1("");
				view.showFileProgress1(false);
				view.setIndeterminate(true);
				view.enableButtons(false);
				view.showPauseButton();
				view.showDiscBurningProgress(false);
				break;
				
			case kComparing:
				view.setExecutingSetName(model.getExecutingPlanName());
				view.setActionString1(Internationalization.__("Comparing"));
				view.setCurrentFileOfInfo1("");
				view.setPathname1("");
				view.setFileProgress1("");				
				view.setActionLabel1(Internationalization.__("Compared:"));
				view.setActionProgressLabel1(Internationalization.__("Different:"));
				view.showFileProgress1(true);
				view.showFileProgress2(false);
				view.setIndeterminate(true);
				view.showPauseButton();
				view.updateProgressBar();
				view.enableButtons(true);
				view.showDiscBurningProgress(false);
				view.setScanningAndBackingUp(false);
				view.setBackupProgressLabelText(Internationalization.__("Comparing:"));
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Swaps to the run button at once instead of waiting for the paused status event.
	 */
	public void pauseButtonPressed()
	{
		model.pauseExecutor();
		view.showRunButton();
	}
	
	/**
	 * Swaps back to the pause button at once, the mirror of pauseButtonPressed.
	 */
	public void runButtonPressed()
	{
		model.resumeExecutor();
		view.showPauseButton();
	}
	
	/**
	 * Only tells the model to stop. The view changes when later status events arrive.
	 */
	public void stopButtonPressed()
	{
		model.stopExecutor();
	}
	
	public void suspendButtonPressed()
	{
		
	}
	
	public void showSetButtonPressed()
	{
	}
	
	/**
	 * Reads the model each time it is called, so routing follows the current status. Only
	 * kBackupCopyingAndScanning sends updates to the secondary fields.
	 */
	private boolean usePrimaryFieldsForBackupInfo()
	{
		return model.getExecutorStatus() != EngineStatus.kBackupCopyingAndScanning;
	}

}

/*
 * Controller for the main window: it turns toolbar, menu and status changes into calls that tell a
 * MainViewIF which screen to show and which buttons to enable. The view comes in through the
 * constructor. setModel and setMiniStatusDisplayModel must be called afterwards, before any
 * handler that reads model or msdm runs. Completion messages travel from MainViewModel's property
 * change through backupCompleted onto the UI thread. There they are gathered into an
 * OperationCompletedModel and shown in one dialog, which waits while another modal dialog is
 * running.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.logging.CompletedMessage;
import com.qualatia.indelible.client.logging.CompletedWithErrorsMessage;
import com.qualatia.util.DeferredEventProcessor;
import com.qualatia.util.FilePath;
import com.qualatia.util.pauseabort.PauseAbort;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import org.apache.log4j.Logger;

public class MainViewController {
	private MainViewIF								view;
	private MainViewModel							model;
	private MiniStatusDisplayModel					msdm;
	/**
	 * True while the startup screen is up, so the first change to kIdle or kOperationInProgress
	 * moves to the set screen once and later status changes leave the chosen screen alone.
	 */
	private boolean									initializingScreenShowing;
	private OperationCompletedViewIF				operationCompletedDialog;
	/**
	 * Holds completion messages not yet shown; it is created lazily and set to null after the
	 * dialog returns, so the next batch starts in a new model.
	 */
	private OperationCompletedModel					operationCompletedModel;

	public MainViewController(MainViewIF view)
	{
		this.view = view;
	}
	
	public void showSetInfoButtonPressed()
	{
		view.showScreen(MainViewIF.MainViewScreen.kBackupSetScreen);
	}

	/**
	 * Leaving the set screen discards unsaved set edits through revert; when the view refuses the
	 * switch, the user stays on the set screen, and the history and destinations handlers below
	 * work the same way.
	 */
	public void showDashboardButtonPressed()
	{
		if (view.canSwitchSets())
		{
			model.getOperationSetInfoModel().revert();
			view.showScreen(MainViewIF.MainViewScreen.kDashboardScreen);
		}
		else
			view.showScreen(MainViewIF.MainViewScreen.kBackupSetScreen);
	}
	
	public void showHistoryButtonPressed()
	{
		if (view.canSwitchSets())
		{
			model.getOperationSetInfoModel().revert();

			view.showScreen(MainViewIF.MainViewScreen.kHistoryScreen);
		}
		else
			view.showScreen(MainViewIF.MainViewScreen.kBackupSetScreen);
	}
	
	public void showDestinationsButtonPressed()
	{
		if (view.canSwitchSets())
		{
			model.getOperationSetInfoModel().revert();
			view.showScreen(MainViewIF.MainViewScreen.kDestinationsScreen);
		}
		else
			view.showScreen(MainViewIF.MainViewScreen.kBackupSetScreen);
	}
	
	public void setMiniStatusDisplayModel(MiniStatusDisplayModel model)
	{
		this.msdm = model;
		// After registering, the status is applied once on the UI thread so the screen and buttons
		// match the status current at registration, not only later changes.
		model.addPropertyChangeListener("applicationStatus", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				applicationStatusChanged();
			}
		});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			@Override
			public void runTrapped() 
			{
				applicationStatusChanged();
			}
		});
	}
	
	public void setModel(MainViewModel model)
	{
		this.model = model;
		// Each received message triggers backupCompleted; the messages themselves are drained from
		// the model's queue rather than read from the event.
		model.addPropertyChangeListener(MainViewModel.kCompletedMessageReceivedPropertyName, new PropertyChangeListener()
		{

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				backupCompleted();
			}
			
		});
	}
	
	public void applicationStatusChanged()
	{
		// Statuses not named in this switch leave the view unchanged.
		switch (msdm.getApplicationStatus())
		{
		// During startup every navigation button is disabled and the startup screen is forced.
		case kInitializing:
		case kConnectingExecutor:
		case kAccessingBSS:
			view.showScreen(MainViewIF.MainViewScreen.kStartupScreen);
			view.enableShowInfoButton(false);
			view.enableShowDashboardButton(false);
			view.enableShowHistoryButton(false);
			view.enableShowDestinationsButton(false);
			initializingScreenShowing = true;
			break;
		case kIdle:
		case kOperationInProgress:
			view.enableShowInfoButton(true);
			view.enableShowDashboardButton(true);
			view.enableShowHistoryButton(true);
			view.enableShowDestinationsButton(true);
			if (initializingScreenShowing)
			{
				view.showScreen(MainViewIF.MainViewScreen.kBackupSetScreen);
				initializingScreenShowing = false;
			}
		}
	}

	public void showSetPressed()
	{
		String executingPlanName = msdm.getExecutingPlanName();
		showSetPressed(executingPlanName);
	}

	/**
	 * Does nothing when the name matches no set or the view refuses to leave the current set;
	 * otherwise it selects that set, shows the set screen and scrolls the list to it.
	 */
	public void showSetPressed(String executingPlanName)
	{
		if (getSetNumForName(executingPlanName) < 0)
			return;
		boolean canSwitch = view.canSwitchSets();
		if (!canSwitch)
			return;

		int switchToNum = getSetNumForName(executingPlanName);
		model.getOperationSetInfoModel().setSelectedSet(switchToNum);
		view.showScreen(MainViewIF.MainViewScreen.kBackupSetScreen);
		view.scrollInfoListTo(switchToNum);
	}

	/**
	 * Returns the index of the last name equal to the argument, or -1 when none matches; for names
	 * {A, B, A} and "A" the loop keeps overwriting setNum and ends with 2.
	 */
	public int getSetNumForName(String executingPlanName)
	{
		String [] setNames = model.getOperationSetInfoModel().getOperationSetNames();
		int setNum = -1;
		for (int curSetNameNum = 0; curSetNameNum < setNames.length; curSetNameNum++)
		{
			if (setNames[curSetNameNum].equals(executingPlanName))
			{
				setNum = curSetNameNum;
			}
		}
		return setNum;
	}
	
	public void newBackupSet()
	{
		view.newSetPressed();
		view.showScreen(MainViewIF.MainViewScreen.kBackupSetScreen);
	}
	
	public void saveBackupSet()
	{
		view.saveSetPressed();
	}
	
	public void exportBackupSet()
	{
		
	}
	
	public void duplicateBackupSet()
	{
		view.duplicateBackupSet();
	}
	
	public void deleteBackupSet()
	{
		view.deleteBackupSet();
	}
	
	public void addPredefinedSet()
	{
		view.addPredefinedSet();
	}
	
	public void setDefaultDestination()
	{
		view.setDefaultDestination();
	}
	
	private void backupCompleted()
	{
		// Processing is posted to the UI thread because it reads view state and may open a dialog.
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{

			@Override
			protected void runTrapped() throws Exception 
			{
				backupCompletedProcessor();
			}
			
		});
	}
	
	private void backupCompletedProcessor()
	{
		// The preference defaults to "Y", and any value ending in Y keeps success messages; any
		// other value keeps only CompletedWithErrorsMessage entries.
		boolean showSuccessMessage = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.ShowSuccessfulStatus", "Y").endsWith("Y");
		if (operationCompletedModel == null)
			operationCompletedModel = new OperationCompletedModel();
		// Drains the whole queue, so filtered messages are dropped for good rather than left for
		// later.
		while (model.hasNextCompletedMessage())
		{
			CompletedMessage nextCompletedMessage = model.getNextCompletedMessage();
			if ((!showSuccessMessage) && (!(nextCompletedMessage instanceof CompletedWithErrorsMessage)))
			{
				continue;
			}
			operationCompletedModel.addCompletedMessage(nextCompletedMessage);
		}

		MVCFactory mvcFactory = MVCFactory.getMVCFactory();
		// If a completed dialog is already open, the gathered messages stay in
		// operationCompletedModel until a later completion event shows them.
		if (!view.showingOperationCompletedDialog() && operationCompletedModel.getNumMessages() > 0)
		{
			// If a modal dialog is running, defer showing this until it has finished
			if (mvcFactory.isRunningModalDialog())
			{
				mvcFactory.runAfterModalFinished(new DeferredEventProcessor(null){

					@Override
					public void notifyFiringThread() {
						// Nothing		
					}
					
					@Override
					public void fireVetoableEvent(EventObject eventToFire)
							throws PropertyVetoException {
						// Nothing
					}

					@Override
					public void fireEvent(EventObject eventToFire) {
						// Nothing
					}

					@Override
					public void fireDeferredEvent() {
						// The conditions are checked again because, by the time the modal dialog
						// ends, another path may already have shown and cleared the pending
						// messages.
						if (operationCompletedModel != null && operationCompletedModel.getNumMessages() > 0 && !view.showingOperationCompletedDialog())
							showBackupCompleteDialog();
					}
					
				});
			}
			else
			{
				// Easy case
				showBackupCompleteDialog();
			}
		}
	}

	private void showBackupCompleteDialog() {
		OperationCompletedViewIF.OperationCompletedReturn returnValue = view.showOperationCompletedDialog(operationCompletedModel);
		// Cleared only after the dialog returns, so the next completion starts a new model.
		operationCompletedModel = null;
		if (returnValue == OperationCompletedViewIF.OperationCompletedReturn.kViewHistory)
		{
			// Show all history
			operationCompletedViewHistoryPressed();
		}
	}

	private void operationCompletedViewHistoryPressed()
	{
		view.showAllHistory();
	}
	
	public void open()
	{
	}
	
	public void showTextLogFilesSelector()
	{
		view.showLogFilesSelector();
	}
	
	public void helpMenuItemSelected()
	{
		view.showHelpWindow();
	}
	
	public void exportSupportInfoMenuItemSelected()
	{
		ExportSupportInfoModel model = new ExportSupportInfoModel();
		// Goes on only when the dialog returns kDefault and the user picks a file; the suggested
		// name puts a twelve-digit timestamp, year through minute, between "SupportInfo" and
		// ".indspt".
		if (MVCFactory.getMVCFactory().showExportSupportInfoDialog(model) == MVCFactory.DialogReturn.kDefault)
		{
			DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");  //$NON-NLS-1$
			String exportName = "SupportInfo" + formatter.format(new Date()) + ".indspt";  //$NON-NLS-1$//$NON-NLS-2$
			FilePath exportPath = MVCFactory.getMVCFactory().openFile(Internationalization.__("Export Support Info"), "*.indspt", exportName);  //$NON-NLS-1$//$NON-NLS-2$
			if (exportPath != null)
			{
				File exportFile = new File(exportPath.toString());
				// The export runs in the background
				PauseAbort pauser = new PauseAbort(Logger.getLogger(getClass()));
				model.exportStatusesInBackground(exportFile, pauser);
			}
		}
	}
}

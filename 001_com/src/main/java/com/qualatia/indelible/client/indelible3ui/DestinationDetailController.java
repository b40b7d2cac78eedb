/*
 * Fills a destination detail view from a DestinationDetailModel and handles its restore,
 * change-password and compare buttons. setModel must be called before the button handlers, since
 * each of them reads the model. setModel registers a listener on the model's "destination"
 * property and schedules one refresh on the UI thread, so the view is filled at once and again on
 * each later change. updateDestination chooses between free-space figures and media-set info by
 * destination type and accessibility. Each button handler builds or fetches a dialog model from
 * the current selection and hands it to MVCFactory.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.rules.IncludeExcludeRule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class DestinationDetailController
{
	private DestinationDetailViewIF view;
	private DestinationDetailModel model;
	private Logger logger = Logger.getLogger(DestinationDetailController.class);

	public DestinationDetailController(DestinationDetailViewIF view) 
	{
		this.view = view;
	}

	public void setModel(DestinationDetailModel model) 
	{
		this.model = model;
		// Checked exceptions from the refresh are logged here because a PropertyChangeListener
		// cannot throw them.
		model.addPropertyChangeListener("destination", new PropertyChangeListener()
		{

			public void propertyChange(PropertyChangeEvent evt) 
			{
				try {
					updateDestination();
				} catch (RemoteException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (IOException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
		});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			public void runTrapped() throws Exception
			{
				updateDestination();
			}
		});
	}

	private void updateDestination() throws RemoteException, IOException 
	{
        // The destination and the password button are set even when the destination is null; in
        // that case the other panels keep whatever they showed before.
        view.setDestination(model.getDestination());
        view.enableChangePasswordButton(model.hasPassword());
        if (model.getDestination() != null)
        {
        	if (model.destinationAccessible())
        	{
        		if (model.getDestination().getDestinationType() != DestinationType.kCDDVDDestination)
        		{
        			view.showMediaSetInfo(false);
        			if (model.showFreeSpace())
        			{
        				view.showFreeSpace(true);
        				long totalSpace = model.getTotalSpace();
        				long freeSpace = model.getFreeSpace();
        				// For example, a total of 500 and free space of 125 give used space of 375
        				// and a free value of 0.25, which is a fraction rather than a percent.
        				long usedSpace = totalSpace - freeSpace;        				
        				double percentageFree = (double)freeSpace / (double)totalSpace;
        				view.setTotalSpace(totalSpace);
        				view.setUsedSpace(usedSpace);
        				view.setFreeSpace(freeSpace);
        				view.setFreeSpacePercentage(percentageFree);
        			}
        			else
        				view.showFreeSpace(false);
        		}
        		else
        		{
        			view.showFreeSpace(false);
        			view.showMediaSetInfo(true);
        			view.setMediaSetName(((LocalCDDVDBackupDest)model.getDestination()).getMediaSet().getName());
        			view.setMediaSetNumVolumes(((LocalCDDVDBackupDest)model.getDestination()).getMediaSet().getNumUsedMedia());
        		}
        	}
        	else
        	{
       			// When the destination can't be reached, only the media-set panel follows the
       			// destination type, and free space is hidden for every type.
       			if (model.getDestination().getDestinationType() != DestinationType.kCDDVDDestination)
       				view.showMediaSetInfo(false);
       			else
           			view.showMediaSetInfo(true);
            	view.showFreeSpace(false);
        	}
        }
	}

	public void restoreButtonPressed() 
	{
		RestoreModel restoreModel = new RestoreModel();
		restoreModel.setSourceBackupDestination(model.getWorkDestination(), model.getDestination() instanceof LocalCDDVDBackupDest);
		BackupSrc [] sources = model.getSelectedSources();
		for (BackupSrc curSource:sources)
		{
			// Each source's include/exclude rule is cloned, so the restore model gets its own rule
			// object rather than the one the detail model holds.
			restoreModel.addSource(curSource, (IncludeExcludeRule) ((IncludeExcludeRule)model.getIncludeExcludeRule(curSource)).clone());
		}
		restoreModel.setSelectedVersion(model.getSelectedVersion());
		MVCFactory.getMVCFactory().showRestoreDialog(restoreModel);
	}

	public void changePasswordButtonPressed() 
	{
		PassPhraseChangeModel passPhraseChangeModel = model.getPassPhraseChangeModel();
		
		// The passphrase is changed only when the dialog returns kPasswordSelected. Any Throwable
		// from the change is logged and reported through the view.
		if (view.showChangePasswordDialog(passPhraseChangeModel) == PassPhraseChangeViewIF.PassPhraseChangeReturnCode.kPasswordSelected)
		{
			try
			{
				model.changePassPhrase();
			}
			catch (Throwable t)
			{
				logger.error("Got exception changing password", t);
				view.showPasswordChangeFailed();
			}
		}
	}

	public void compareToButtonPressed() 
	{
		CompareToModel compareToModel = MVCFactory.getMVCFactory().getCompareToModel();
		compareToModel.setCompareBackupDestination(model.getDestination());
		BackupSrc [] selectedSources = model.getSelectedSources();
		// A source is preset for comparison only when exactly one is selected; a null array, no
		// selection or several selections leave it null.
		if (selectedSources != null && selectedSources.length == 1)
			compareToModel.setCompareBackupSource(selectedSources[0]);
		else
			compareToModel.setCompareBackupSource(null);
		MVCFactory.getMVCFactory().showCompareToDialog();
	}

}

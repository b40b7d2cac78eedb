/*
 * Connects a history view to a HistoryModel. It listens for the model's statusesChanged and
 * logFileChanged events and passes the data on to the view, and it turns view actions into model
 * updates or navigation. setModel must run before any other method, since each of them uses the
 * model. Choosing a status loads its log file from object storage, wraps it in a proxy and gives
 * it to the model. The model's logFileChanged event then installs the two log viewers in the view.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.logging.IndelibleTreeLogFileIF;
import com.qualatia.indelible.client.logging.remote.IndelibleTreeLogFileProxy;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;

public class HistoryController
{
    HistoryViewIF view;
    HistoryModel model;
    
    public HistoryController(HistoryViewIF view)
    {
        this.view = view;
    }
    
    public void setModel(HistoryModel model)
    {
        this.model = model;
        // Listeners are registered before the first refresh so that no later change is missed.
        model.addPropertyChangeListener(HistoryModel.kStatusesChangedPropertyName, new PropertyChangeListener(){

            public void propertyChange(PropertyChangeEvent event)
            {
                statusesChanged();
            }
        });
        model.addPropertyChangeListener(HistoryModel.kLogFileChangedPropertyName, new PropertyChangeListener(){

            public void propertyChange(PropertyChangeEvent event)
            {
                logFileChanged();
            }
        });

        // Fills the view once on the UI thread with whatever statuses the model already holds,
        // since no event may arrive for them.
        MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){

            @Override
            public void runTrapped()
            {
                statusesChanged();
            }});
    }
    
    /**
     * After the list is replaced, the Go To Set button follows whether the view still reports a
     * selected row.
     */
    public void statusesChanged()
    {
        ExecutionPlanStatus []statuses = model.getStatuses();
        view.setStatuses(statuses);
        view.enableGoToSetButton(view.getSelectedStatusNum() >= 0);
    }

    /**
     * A negative index from the view means no row is selected. It is still stored in the model, so
     * getSelectedStatus must not be called until a row is chosen again.
     */
    public void statusSelected()
    {
        int statusIndex = view.getSelectedStatusNum();
        model.setSelectedStatusIndex(statusIndex);
        if (statusIndex < 0)
        {
            view.enableGoToSetButton(false);
            return;
        }
        ExecutionPlanStatus status = model.getSelectedStatus();
        statusSelected(status);
        view.enableGoToSetButton(statusIndex >= 0);
    }
    
    public void statusSelected(ExecutionPlanStatus status)
    {
        // Disabled first and enabled again only after the log file has been opened.
        view.enableGoToSetButton(false);
    	try
        {
            // Looks up the stored log by the status's object ID; a FileNotFoundException means no
            // log exists for it, and the user sees a dialog.
            IndelibleTreeLogFileIF logFile = new IndelibleTreeLogFileProxy(ObjectStorage.getExecutionPlanStatusStorage().getLogFileForExecutionPlanStatus(status.getOID()));
            // Fires logFileChanged, which reaches logFileChanged below and updates the view.
            model.setDisplayLogFile(logFile);
            view.enableGoToSetButton(true);
        } catch (FileNotFoundException e)
        {
                view.showLogFileNotFoundDialog(status);
        } catch (Throwable t)
        {
            // Any other failure is only logged, and the button is left disabled.
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), t);
        }
    }
    
    public void logFileChanged()
    {
        // Both models are null after HistoryModel.reset, so the view must accept nulls.
        view.setLogFileViewerModels(model.getByItemsLogFileViewerModel(), model.getByPhasesLogFileViewerModel());
    }

    public void goToSetButtonPressed()
    {
        // Relies on the model's selected index being in range; the button is disabled while no row
        // is selected.
        ExecutionPlanStatus selectedStatus = model.getSelectedStatus();
        String planName = selectedStatus.getPlanName();
        MVCFactory.getMVCFactory().switchToOperationSet(planName);
    }
    
    /**
     * Returns true if an operation set exists for the plan name of the selected status
     * @return
     */
    public boolean setExists()
    {
    	boolean returnValue = false;
        ExecutionPlanStatus selectedStatus = model.getSelectedStatus();
        String planName = selectedStatus.getPlanName();
        // The answer comes from the MVC factory's lookup by plan name.
        returnValue = MVCFactory.getMVCFactory().operationSetExists(planName);
        
    	return returnValue;
    }
}

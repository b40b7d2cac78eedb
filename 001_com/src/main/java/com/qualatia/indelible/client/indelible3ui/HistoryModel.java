/*
 * Holds the execution plan statuses shown in the history, kept newest first, the index of the
 * selected one, and two log viewer models for the selected status's log. Each change fires a named
 * event that HistoryController listens for: setStatuses fires statusesChanged, setDisplayLogFile
 * fires logFileChanged, and reset fires both. The selected index is stored without checks, and
 * getSelectedStatus indexes the array with it directly.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.logging.IndelibleTreeLogFileIF;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class HistoryModel extends IndelibleChangeModel
{
    /**
     * Starts empty, so getStatuses and getNumStatuses work before any list is set.
     */
    private ExecutionPlanStatus []statuses = new ExecutionPlanStatus[0];
    private LogFileViewerModel byItemsLogFileViewerModel, byPhasesLogFileViewerModel;
    /**
     * Defaults to 0 and is left unchanged when the list is replaced or reset.
     */
    private int selectedStatusIndex;
    
    public static final String kStatusesChangedPropertyName = "statusesChanged";
    public static final String kLogFileChangedPropertyName = "logFileChanged";
    
    public int getNumStatuses()
    {
        return statuses.length;
    }
    
    public void setStatuses(ExecutionPlanStatus []statuses)
    {
        // Null is rejected; an empty array is accepted and clears the list.
        if (statuses == null)
            throw new IllegalArgumentException(Internationalization.__("statuses cannot be null"));
        // Sorts the caller's array in place with the same newest-first rule as the export model,
        // so the caller's array order changes too.
        Arrays.sort(statuses, new Comparator<ExecutionPlanStatus>()
                {

                    public int compare(ExecutionPlanStatus o1,
                                       ExecutionPlanStatus o2)
                    {
                        Date o2PlanFinished = o2.getPlanFinished();
                        if (o2PlanFinished == null)
                            o2PlanFinished = o2.getPlanStarted();
                        Date o1PlanFinished = o1.getPlanFinished();
                        if (o1PlanFinished == null)
                            o1PlanFinished = o1.getPlanStarted();
                        
                        return o2PlanFinished.compareTo(o1PlanFinished);
                    }
                });
        this.statuses = statuses;
        // The old and new values carry nothing; the listeners shown only react to the event name.
        firePropertyChange(kStatusesChangedPropertyName, false, true);
    }
    
    public ExecutionPlanStatus getStatus(int index)
    {
        // An index outside 0 to length minus 1 throws ArrayIndexOutOfBoundsException.
        return statuses[index];
    }

    public ExecutionPlanStatus[] getStatuses()
    {
        // Returns the internal array itself, so changes to it by the caller show up here.
        return statuses;
    }

    /**
     * @return the byItemsLogFileViewerModel
     */
    public LogFileViewerModel getByItemsLogFileViewerModel()
    {
        return byItemsLogFileViewerModel;
    }

    /**
     * @return the byPhasesLogFileViewerModel
     */
    public LogFileViewerModel getByPhasesLogFileViewerModel()
    {
        return byPhasesLogFileViewerModel;
    }

    public void setDisplayLogFile(IndelibleTreeLogFileIF logFile)
    {
        // Two separate viewer models over the same log file object, one for each view.
        byItemsLogFileViewerModel = new LogFileViewerModel(logFile);
        byPhasesLogFileViewerModel = new LogFileViewerModel(logFile);
        // Fires with the by-items model as the new value; the by-phases model is read through its
        // getter.
        firePropertyChange(this, kLogFileChangedPropertyName, null, byItemsLogFileViewerModel);
    }
    
    public void reset()
    {
        // Fires statusesChanged first, then logFileChanged with null as the new value; the
        // selected index is kept.
        setStatuses(new ExecutionPlanStatus[0]);
        LogFileViewerModel oldByItemsLogFileViewerModel = byItemsLogFileViewerModel;
        byItemsLogFileViewerModel = null;
        byPhasesLogFileViewerModel = null;
        firePropertyChange(this, kLogFileChangedPropertyName, oldByItemsLogFileViewerModel, byItemsLogFileViewerModel);
    }

	public void setSelectedStatusIndex(int selectedStatusIndex) {
		this.selectedStatusIndex = selectedStatusIndex;
	}

	public int getSelectedStatusIndex() {
		return selectedStatusIndex;
	}

	/**
	 * Requires a selected index inside the current list, or getStatus throws.
	 */
	public ExecutionPlanStatus getSelectedStatus() {
		return getStatus(selectedStatusIndex);
	}

}

/*
 * Operations HistoryController calls on the history view: listing statuses, reporting the selected
 * row, installing log viewers, showing the missing-log dialog and toggling Go To Set.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlanStatus;

public interface HistoryViewIF
{
    public void setStatuses(ExecutionPlanStatus []statuses);
    public int getSelectedStatusNum();
    public void setModel(HistoryModel historyModel);
    public void setLogFileViewerModels(LogFileViewerModel byItemsModel, LogFileViewerModel byPhasesModel);
    public void showLogFileNotFoundDialog(ExecutionPlanStatus selectedStatus);
    public void enableGoToSetButton(boolean enable);

}

/*
 * History view contract: the view is given its DashboardHistoryModel.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface DashboardHistoryViewIF
{
    public void setModel(DashboardHistoryModel dashboardHistoryModel);
}

/*
 * Stores the history view and its model; getModel returns whatever setModel last stored, or null
 * before that.
 */
package com.qualatia.indelible.client.indelible3ui;

public class DashboardHistoryController
{
    private DashboardHistoryViewIF view;
    private DashboardHistoryModel model;
    public DashboardHistoryController(DashboardHistoryViewIF view)
    {
        this.view = view;
    }
    public DashboardHistoryModel getModel()
    {
        return model;
    }
    public void setModel(DashboardHistoryModel model)
    {
        this.model = model;
    }

}

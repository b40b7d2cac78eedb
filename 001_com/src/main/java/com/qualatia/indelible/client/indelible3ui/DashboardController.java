/*
 * Stores the dashboard view and model; it adds no behavior of its own.
 */
package com.qualatia.indelible.client.indelible3ui;

public class DashboardController
{
    private DashboardViewIF view;
    private DashboardModel model;
    public DashboardController(DashboardViewIF view)
    {
        this.view = view;
    }

    public void setModel(
            DashboardModel model)
    {
        this.model = model;
    }
}

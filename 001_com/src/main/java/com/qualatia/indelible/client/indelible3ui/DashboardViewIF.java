/*
 * View side of the dashboard, which is handed its DashboardModel.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface DashboardViewIF
{
	public abstract void setModel(DashboardModel model);
}

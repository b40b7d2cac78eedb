/*
 * View contract for the versions screen: it receives the model, the version list and the button
 * state.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.VersionInfo;

public interface ManageVersionsViewIF {
	public void setModel(ManageVersionsModel model);
	public void enableRemoveOldestVersionButton(boolean enable);
	public void setVersions(VersionInfo[] versions);
}

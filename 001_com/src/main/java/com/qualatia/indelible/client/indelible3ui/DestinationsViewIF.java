/*
 * Operations the destinations screen gives its controller: choosing a directory, error dialogs,
 * the welcome view and resets.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;

public interface DestinationsViewIF
{
	public void setModel(DestinationsModel model);
	public ClientFile chooseDirectory();
	public void showBadFileDialog(String error);
	public void showWelcomeView(boolean show);
	public void reloadCheckBoxes();
	public void reset();
}

/*
 * View side of the predefined set selector: it shows the sets, a description and a default
 * destination, reports the selected rows, toggles Add and closes.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;

public interface PredefinedSetsSelectorDialogIF {
	public void setPredefinedSetInfo(PredefinedOperationSetInfo[] predefinedSetInfo);
	
	public void dismiss(boolean addedSet);

	public int[] getPredefinedBackupSelectedIndices();

	public void setPredefinedSetDescription(String string);

	public void setDefaultDestinationClientFile(ClientFile defaultDestinationRoot);

	public void enableAddButton(boolean canAdd);
}

/*
 * Restore dialog contract: open it, attach a RestoreModel, and dismiss it.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface RestoreDialogIF
{
	public Object open();

	public void setModel(RestoreModel model);
	
	public void dismiss();
}

/*
 * Lets a caller set an item's selected state.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface FileFolderSelectorItemIF
{
	public void setSelected(boolean selected);
}

/*
 * The subdirectory picker view. The controller calls dismiss with kOKPressed or kCancelPressed.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface RestoreSubDirSelectorViewIF
{
	public static final int kOKPressed = 0;
	public static final int kCancelPressed = 1;
	
	public void setDirNames(String[] dirNames);

	public int getSelectedDirNum();

	public void dismiss(int returnCode);

	public void enableOKButton(boolean inEnable);
}

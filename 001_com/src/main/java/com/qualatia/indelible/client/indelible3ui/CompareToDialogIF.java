/*
 * Dialog contract used by CompareToController: open, close, enable compare, and report whether
 * data is compared.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface CompareToDialogIF
{

    Object open();

    void enableCompareToButton(boolean canCompare);

    void setModel(CompareToModel model);

	void dismiss();

	boolean getCompareData();

}

/*
 * Gives a welcome screen's do-not-show choice and accepts its model.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface OperationSetWelcomeViewIF
{
	boolean getDoNotShowSelection();

	void setModel(OperationSetInfoModel model);
}

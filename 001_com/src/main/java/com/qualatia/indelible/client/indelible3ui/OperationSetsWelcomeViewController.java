/*
 * Turns the welcome screen's do-not-show toggle into model state: it stores the choice, then
 * selects set 0 when checked or clears the selection to -1 when unchecked; setModel must come
 * first.
 */
package com.qualatia.indelible.client.indelible3ui;

public class OperationSetsWelcomeViewController 
{
	private OperationSetWelcomeViewIF view;
	private OperationSetInfoModel model;
	
	public OperationSetsWelcomeViewController(OperationSetWelcomeViewIF view)
	{
		this.view = view;
	}

	public void doNotShowSelected()
	{
		boolean doNotShowSelection = view.getDoNotShowSelection();
		model.setDoNotShowWelcomeView(doNotShowSelection);
		if (doNotShowSelection)
			model.setSelectedSet(0);
		else
			model.setSelectedSet(-1);
	}
	
	public void setModel(OperationSetInfoModel model)
	{
		this.model = model;
	}
}

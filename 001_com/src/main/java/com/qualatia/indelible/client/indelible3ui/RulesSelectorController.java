/*
 * Pairs a rules selector view, given at construction, with a model supplied later through
 * setModel.
 */
package com.qualatia.indelible.client.indelible3ui;

public class RulesSelectorController
{
	private RulesSelectorViewIF view;
	private RulesSelectorModel model;
	
	public RulesSelectorController(RulesSelectorViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(RulesSelectorModel model)
	{
		this.model = model;
	}
}

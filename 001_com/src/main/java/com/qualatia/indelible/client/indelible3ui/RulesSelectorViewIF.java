/*
 * Contract for a view that shows rule selection, bound to its RulesSelectorModel through setModel.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface RulesSelectorViewIF
{
	public void setModel(RulesSelectorModel model);
}

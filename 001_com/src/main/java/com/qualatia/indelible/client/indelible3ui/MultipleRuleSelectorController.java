/*
 * Keeps a rule-list view in step with a MultipleRuleSelectorModel. On each change to the rule
 * count, it pushes the current rules to the view with both setRules and getRules. setModel also
 * queues the same push on the UI thread for the first display. Adding a rule goes through the
 * view's rule-builder dialog.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.rules.Rule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class MultipleRuleSelectorController 
{
	private MultipleRuleSelectorModel model;
	private MultipleRuleSelectorViewIF view;
	
	public MultipleRuleSelectorController(MultipleRuleSelectorViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(MultipleRuleSelectorModel model)
	{
		this.model = model;
		model.addPropertyChangeListener(MultipleRuleSelectorModel.kNumRulesPropertyName, new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				rulesUpdated();
				getRules();
			}});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable() {

			public void runTrapped() 
			{
				rulesUpdated();
				getRules();
			}
		});
	}
	
	public void rulesUpdated()
	{
		view.setRules(model.getRules());
	}

	public void removePressed(int ruleNum) 
	{
		model.removeRule(ruleNum);
	}

	public void addPressed(int ruleNum) 
	{
		Rule addRule = view.showRuleBuilderDialog();
		// A null rule means the dialog produced no rule, so nothing is added.
		if (addRule != null)
			model.addRule(this, addRule);
	}

	public void getRules() 
	{
		view.getRules(model.getRules());
	}
}

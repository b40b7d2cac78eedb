/*
 * Extends the rule builder controller with a Finder label colour rule type that is backed by the
 * macOS dialog and model. setModel rejects any model that is not a MacOSXRuleBuilderModel, and the
 * model casts in the label handlers rely on that check. When the label type is picked, the label
 * controls are shown, an "is" rule is set and Add is enabled, and then the base handling runs. The
 * operator and colour handlers copy the user's choice into the model.
 */
package com.qualatia.indelible.client.indelible3ui.macosx;

import com.qualatia.indelible.client.indelible3ui.RuleBuilderController;
import com.qualatia.indelible.client.indelible3ui.RuleBuilderModel;
import com.qualatia.indelible.client.indelible3ui.RuleBuilderViewIF;
import com.qualatia.indelible.client.indelible3ui.swt.macosx.MacOSXRuleBuilderDialog;

public class MacOSXRuleBuilderController extends RuleBuilderController {

	public MacOSXRuleBuilderController(MacOSXRuleBuilderDialog inView) 
	{
		super(inView);
	}

	@Override
	public void ruleTypeSelected() {
		// Other rule types go straight to the base handler. For the label type, the base handler
		// still runs afterwards.
		if (view.getRuleTypeSelected() == RuleBuilderViewIF.RuleType.kMacOSFinderLabelTypeSelected)
		{
			((MacOSXRuleBuilderDialog)view).showFinderLabelInfo(true);
			model.setRuleType(MacOSXRuleBuilderModel.kFinderLabelColorIsRule);
			view.enableAddButton(true);
		}
		super.ruleTypeSelected();
	}

	public void finderLabelOperatorSelected(boolean is)
	{
		// true selects kFinderLabelColorIsRule, and false selects kFinderLabelColorIsNotRule.
		if (is)
		{
			((MacOSXRuleBuilderModel)model).setRuleType(MacOSXRuleBuilderModel.kFinderLabelColorIsRule);
		}
		else
		{
			((MacOSXRuleBuilderModel)model).setRuleType(MacOSXRuleBuilderModel.kFinderLabelColorIsNotRule);
		}
	}

	public void finderLabelColorSelected() {
		((MacOSXRuleBuilderModel)model).setFinderLabelColor(((MacOSXRuleBuilderDialog)view).getSelectedColor());
	}

	@Override
	public void setModel(RuleBuilderModel newModel, RuleBuilderViewIF.RuleType defaultSelection) {
		// The type is checked before the base setModel runs, so a rejected model is never
		// installed.
		if (!(newModel instanceof MacOSXRuleBuilderModel))
			throw new IllegalArgumentException("Must be a MacOSXRuleBuilderModel");
		super.setModel(newModel, defaultSelection);
	}
	
	

}

/*
 * Adds two Finder label rule types and a chosen label colour, which starts as kNone, to the rule
 * builder model. getRule builds a FinderColorRule for those types, passing true for the "is" type
 * and false for the "is not" type.
 */
package com.qualatia.indelible.client.indelible3ui.macosx;

import com.qualatia.indelible.client.indelible3ui.RuleBuilderModel;
import com.qualatia.util.macos.MacOSFinderColor;
import com.qualatia.util.macos.macosx.rules.FinderColorRule;
import com.qualatia.util.rules.Rule;

public class MacOSXRuleBuilderModel extends RuleBuilderModel 
{
	public static final int kFinderLabelColorIsRule = 22;
	public static final int kFinderLabelColorIsNotRule = 23;

	MacOSFinderColor labelColor = MacOSFinderColor.kNone;
	
	public MacOSXRuleBuilderModel()
	{
		super();
	}
	
	public void setFinderLabelColor(MacOSFinderColor labelColor)
	{
		this.labelColor = labelColor;
	}

	@Override
	public Rule getRule() 
	{
		// Any type other than the two label types is built by the base model.
		if (ruleType !=	kFinderLabelColorIsNotRule && ruleType != kFinderLabelColorIsRule)
			return super.getRule();
		boolean is;
		if (ruleType == kFinderLabelColorIsRule)
		{
			is = true;
		}
		else
		{
			is = false;
		}
		return new FinderColorRule(labelColor, is);
	}
}

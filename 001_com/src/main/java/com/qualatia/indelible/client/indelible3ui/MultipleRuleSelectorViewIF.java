/*
 * View side of the rule selector: a dialog that builds one rule, and two calls that receive the
 * current rules.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.rules.Rule;

public interface MultipleRuleSelectorViewIF
{
	public abstract Rule showRuleBuilderDialog();
	public abstract void setRules(Rule[] rules);
	public abstract void getRules(Rule[] rules);
}

/*
 * Keeps two MultipleRuleSelectorModel children, one for exclude rules and one for include rules,
 * plus a RuleBuilderModel. Listeners added in the constructor re-fire each child's "numRules"
 * change under this model's own property name and mark this model changed. setExcludeRules and
 * setIncludeRules push rules into a child and then clear the changed flag.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.rules.Rule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class RulesSelectorModel extends IndelibleChangeModel
{
    public static final String kNumExcludeRulesPropertyName = "numExcludeRules";
    public static final String kNumIncludeRulesPropertyName = "numIncludeRules";
    
    private MultipleRuleSelectorModel excludeRulesModel;
    private MultipleRuleSelectorModel includeRulesModel;
    private RuleBuilderModel ruleBuilderModel;

	public RulesSelectorModel()
	{
		excludeRulesModel = new MultipleRuleSelectorModel();
		// The child's event source is forwarded rather than this, so subscribers can see which
		// object caused the count change; the separate exclude and include names keep the two
		// counts apart for subscribers.
		excludeRulesModel.addPropertyChangeListener("numRules", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                firePropertyChange(pce.getSource(), kNumExcludeRulesPropertyName, pce.getOldValue(), pce.getNewValue());
                setChanged(pce.getSource(), true);
            }           
        });
		includeRulesModel = new MultipleRuleSelectorModel();
		includeRulesModel.addPropertyChangeListener("numRules", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                firePropertyChange(pce.getSource(), kNumIncludeRulesPropertyName, pce.getOldValue(), pce.getNewValue());
                setChanged(pce.getSource(), true);
            }           
        });
		ruleBuilderModel = new RuleBuilderModel();
	}
	public synchronized Rule getExcludeRule(int excludeRuleNum) 
	{
	    return excludeRulesModel.getRule(excludeRuleNum);
	}

	public synchronized int getNumExcludeRules() 
	{
	    return excludeRulesModel.getNumRules();
	}

	public void setExcludeRules(Object source, Rule[] newExcludeRules)
	{
		excludeRulesModel.setRules(source, newExcludeRules);
		// Clearing the flag after setRules leaves a programmatic load unchanged, even if setRules
		// synchronously fired "numRules" and the listener above had set the flag to true.
		setChanged(source, false);
	}
	
	public void setIncludeRules(Object source, Rule[] newIncludeRules)
	{
	    includeRulesModel.setRules(source, newIncludeRules);
		setChanged(source, false);
	}

	public Rule getIncludeRule(int includeRuleNum) 
	{
	    return includeRulesModel.getRule(includeRuleNum);
	}

	public int getNumIncludeRules() 
	{
	    return includeRulesModel.getNumRules();
	}

	public RuleBuilderModel getRuleBuilderModel() 
	{
		return ruleBuilderModel;
	}
	
	public void reset()
	{
	    // Uses this as the source and passes null rule arrays to both children.
	    setExcludeRules(this, null);
	    setIncludeRules(this, null);
	    setChanged(this, false);
	}
	public synchronized Rule[] getExcludeRules() 
	{
		return excludeRulesModel.getRules();
	}
	public synchronized Rule[] getIncludeRules() 
	{
		return includeRulesModel.getRules();
	}
	public MultipleRuleSelectorModel getIncludeRulesModel() 
	{
		return includeRulesModel;
	}
	public MultipleRuleSelectorModel getExcludeRulesModel() 
	{
		return excludeRulesModel;
	}
	
	
}

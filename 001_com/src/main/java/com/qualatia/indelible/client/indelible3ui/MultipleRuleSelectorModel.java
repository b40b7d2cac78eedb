/*
 * Holds a list of Rules, with the changed flag inherited from IndelibleChangeModel. Changes to the
 * list happen while holding the object lock, and count events fire after the lock is released.
 * setRules replaces the whole list in two steps, announcing a drop to zero and then the new count,
 * and clears the changed flag; addRule and removeRule set it.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.rules.Rule;

import java.util.ArrayList;

public class MultipleRuleSelectorModel extends IndelibleChangeModel
{
	private ArrayList <Rule> rules;
	public static final String kNumRulesPropertyName = "numRules";
	private RuleBuilderModel ruleBuilderModel;
	
	public MultipleRuleSelectorModel()
	{
		rules = new ArrayList<Rule>();
		ruleBuilderModel = new RuleBuilderModel();
	}
	
	public void addRule(Object source, Rule addRule)
	{
		int oldNumRules, numRules;
		synchronized(this)
		{
			oldNumRules = rules.size();
			rules.add(addRule);
			numRules = rules.size();
		}
		firePropertyChange(source, kNumRulesPropertyName, oldNumRules, numRules);
		setChanged(source, true);
	}
	
	public void removeRule(int removeIndex)
	{
		int oldNumRules, numRules;
		synchronized(this)
		{
			oldNumRules = rules.size();
			// An index out of range throws here, before any event fires or the changed flag is
			// set.
			rules.remove(removeIndex);
			numRules = rules.size();
		}
		firePropertyChange(kNumRulesPropertyName, oldNumRules, numRules);
		setChanged(this, true);
	}
	
	public synchronized Rule getRule(int ruleNum)
	{
		return rules.get(ruleNum);
	}
	
	/**
	 * A null array leaves the list empty, which is how reset clears it. Example: going from 3
	 * rules to 2 fires 3 to 0, then 0 to 2.
	 */
	public void setRules(Object source, Rule [] newRules)
	{
		int previousNumExcludeRules;
		synchronized(this)
		{    
			previousNumExcludeRules = rules.size();
			rules.clear();
		}
		firePropertyChange(source, MultipleRuleSelectorModel.kNumRulesPropertyName, 
				previousNumExcludeRules, 0);
		synchronized(this)
		{
			if (newRules != null)
			{
				for (int curExcludeRuleNum = 0; curExcludeRuleNum < newRules.length; curExcludeRuleNum ++)
					rules.add(newRules[curExcludeRuleNum]);
			}
		}
		
		firePropertyChange(source, MultipleRuleSelectorModel.kNumRulesPropertyName, 
				0, rules.size());
		setChanged(source, false);
	}
	
	public synchronized Rule[] getRules()
	{
		// Copies into a new array, so callers cannot alter the model's list through the result.
		Rule [] returnRules = new Rule[rules.size()];
		returnRules = rules.toArray(returnRules);
		return returnRules;
	}
	
	public synchronized int getNumRules()
	{
		return rules.size();
	}

	public void reset() 
	{
		setRules(this, null);
		setChanged(this, false);
	}

	public RuleBuilderModel getRuleBuilderModel() 
	{
		return ruleBuilderModel;
	}
}

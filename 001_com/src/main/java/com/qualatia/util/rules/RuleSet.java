/*
 * Combines its rules by OR: a kFileMatches from any rule ends the check at once, otherwise the
 * result is kPartialMatch if any rule gave it, else kNoMatch; an empty set never matches.
 */
package com.qualatia.util.rules;

import com.qualatia.util.FileLike;

import java.util.ArrayList;

/**
 * A named list of rules. An item matches the set when it matches any of its rules.
 */
public class RuleSet extends Rule
{
	static final long serialVersionUID = 4122309547702816002L;

	protected String name;
	protected ArrayList<Rule> rules = new ArrayList<Rule>();

	public RuleSet()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public synchronized void addRule(Rule addRule)
	{
		rules.add(addRule);
	}

	public synchronized void removeRule(Rule removeRule)
	{
		rules.remove(removeRule);
	}

	/**
	 * Returns a new array on each call, so a caller holding it sees no later additions or
	 * removals.
	 */
	public synchronized Rule[] getRules()
	{
		return rules.toArray(new Rule[rules.size()]);
	}

	@Override
	public RuleMatch matchesRule(FileLike checkFile)
	{
		RuleMatch returnMatch = RuleMatch.kNoMatch;
		// Iterates a snapshot from getRules, so the lock is not held while the rules run and
		// changes made meanwhile don't disturb the loop.
		for (Rule checkRule:getRules())
		{
			RuleMatch curMatch = checkRule.matchesRule(checkFile);
			if (curMatch == RuleMatch.kFileMatches)
				return curMatch;
			if (curMatch != RuleMatch.kNoMatch)
				returnMatch = curMatch;
		}
		return returnMatch;
	}

	public synchronized Object clone()
	{
		RuleSet returnSet = (RuleSet)super.clone();
		// Each rule is cloned into a new list, so adding to or removing from the copy leaves the
		// original set's list untouched.
		returnSet.rules = new ArrayList<Rule>();
		for (Rule curRule:rules)
			returnSet.rules.add((Rule)curRule.clone());
		return returnSet;
	}

	@Override
	public String toString()
	{
		if (name != null)
			return name;
		return "Rule set of " + rules.size() + " rules";
	}
}

package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.rules.IncludeExcludeRule;
import com.qualatia.util.rules.RuleMatch;

import java.io.File;

/**
 * Holds a backup source together with the include/exclude rule that selects its files
 */
class SourceIncludeExclude
{
	private BackupSrc source;	// The Source for this choice
	private IncludeExcludeRule rule;	// The rule that specifies which files are selected for backup

	public SourceIncludeExclude(BackupSrc source)
	{
		this.source = source;
		rule = new IncludeExcludeRule();
		rule.setRoot(File.separator, false);	// Default to backing up everything
	}
	/**
	 * 
	 * @return whether or not the top level of the source is marked for backup
	 */
	protected boolean isSelected()
	{
		// Any result other than kNoMatch counts as selected, not only a full include of the root.
		RuleMatch ruleMatch = rule.matchesRule(File.separator);
		return ruleMatch != RuleMatch.kNoMatch;
	}

	/**
	 * 
	 * @return the rule for the source
	 */
	protected IncludeExcludeRule getRule()
	{
		// Returns the held rule itself, so edits by callers change this source's selection.
		return(rule);
	}
	
	/**
	 * 
	 * @return The BackupSrc for the source
	 */
	protected BackupSrc getSource()
	{
		return source;
	}
}

package com.qualatia.util;

import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.rules.RuleMatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Walks a tree depth first. Each directory's names are sorted, so a scan always visits entries in
 * the same order and can resume from a ScannerRestartInfo. For every entry that passes the rules,
 * handleFile (or handleMountPoint) is called; directories are then entered with
 * preprocessDirectory, their contents and postprocessDirectory. Mount points are never entered.
 */
public abstract class FSTraverser
{
	protected Logger logger;
	protected FileLike sourceRoot;
	protected ArrayList<Rule> includeRulesList, excludeRulesList;
	protected Rule [] includeRules, excludeRules;
	protected ScannerRestartInfo restartInfo;
	protected FilePath startPoint;
	protected boolean searchForStartPoint = false;
	/**
	 * When false, the tree is expected to change under the scan (for example while deleting), and
	 * entries that vanished after their directory was listed are skipped.
	 */
	protected boolean shouldntChangeTooMuch = true;

	public FSTraverser(Logger inLogger)
	{
		logger = inLogger;
	}

	public void setSourceRoot(FileLike newSourceRoot)
	{
		sourceRoot = newSourceRoot;
	}

	public FileLike getSourceRoot()
	{
		return sourceRoot;
	}

	public void setIncludeRules(Rule [] newIncludeRules)
	{
		includeRulesList = toList(newIncludeRules);
		includeRules = newIncludeRules;
	}

	public void setExcludeRules(Rule [] newExcludeRules)
	{
		excludeRulesList = toList(newExcludeRules);
		excludeRules = newExcludeRules;
	}

	public void addIncludeRule(Rule addRule)
	{
		if (includeRulesList == null)
			includeRulesList = new ArrayList<Rule>();
		includeRulesList.add(addRule);
		includeRules = toArray(includeRulesList);
	}

	public void addExcludeRule(Rule addRule)
	{
		if (excludeRulesList == null)
			excludeRulesList = new ArrayList<Rule>();
		excludeRulesList.add(addRule);
		excludeRules = toArray(excludeRulesList);
	}

	private static ArrayList<Rule> toList(Rule [] rules)
	{
		if (rules == null)
			return null;
		return new ArrayList<Rule>(Arrays.asList(rules));
	}

	private static Rule [] toArray(ArrayList<Rule> rulesList)
	{
		if (rulesList == null)
			return null;
		return rulesList.toArray(new Rule[rulesList.size()]);
	}

	/**
	 * The next scan skips everything before the restart path and resumes with the entry at that
	 * path (or the first entry after it, if it is gone). A null restart info scans everything.
	 */
	public void setStartPoint(ScannerRestartInfo inRestartInfo)
	{
		restartInfo = inRestartInfo;
		startPoint = null;
		if (inRestartInfo != null)
			startPoint = inRestartInfo.getPathToStartFrom();
		searchForStartPoint = (startPoint != null);
	}

	public void scan(PauseAbort pauser) throws AbortedException, IOException
	{
		scan((PauserControlleeIF)pauser);
	}

	public void scan(PauserControlleeIF pauser) throws AbortedException, IOException
	{
		if (sourceRoot == null)
			throw new IllegalStateException("Source root not set");
		includeRules = toArray(includeRulesList);
		excludeRules = toArray(excludeRulesList);
		pauser.checkPauseAndAbort();
		if (searchForStartPoint)
		{
			FilePath rootPath = sourceRoot.getFilePath();
			if (startPoint.equals(rootPath) || !startPoint.startsWith(rootPath))
			{
				if (!startPoint.equals(rootPath))
					logger.warn(new WarnLogMessage("Restart point {0} is not under {1}, scanning everything", startPoint, rootPath));
				searchForStartPoint = false;
			}
		}
		try
		{
			if (!searchForStartPoint && shouldHandle(sourceRoot))
				handleFile(sourceRoot, pauser);
			if (sourceRoot.isDirectory())
			{
				preprocessDirectory(sourceRoot, pauser);
				traverseDirectory(sourceRoot, pauser);
				postprocessDirectory(sourceRoot, pauser);
			}
		}
		finally
		{
			searchForStartPoint = false;
		}
	}

	protected void traverseDirectory(FileLike directory, PauserControlleeIF pauser) throws AbortedException, IOException
	{
		pauser.checkPauseAndAbort();
		String [] names = directory.list();
		if (names == null)
		{
			logger.error(new ErrorLogMessage("Could not list {0}", directory.getAbsolutePath()));
			return;
		}
		Arrays.sort(names);
		for (String curName : names)
		{
			pauser.checkPauseAndAbort();
			FileLike curChild;
			try
			{
				curChild = directory.getChild(curName);
			} catch (IOException e)
			{
				logger.error(new ErrorLogMessage("Could not get {0} in {1}", curName, directory.getAbsolutePath()), e);
				continue;
			}
			if (curChild == null || (!shouldntChangeTooMuch && !curChild.exists()))
				continue;
			boolean onPathToStart = false;
			if (searchForStartPoint)
			{
				int position = compareToStartPoint(curChild);
				if (position < 0)
					continue;	// Handled before the restart
				if (position == 1)
					onPathToStart = true;	// Ancestor of the restart point, only descend
				else
					searchForStartPoint = false;
			}
			boolean isMountPoint = curChild.isMountPoint();
			if (!onPathToStart && shouldHandle(curChild))
			{
				if (isMountPoint)
					handleMountPoint(curChild, pauser);
				else
					handleFile(curChild, pauser);
			}
			if (curChild.isDirectory() && !isMountPoint && (onPathToStart || shouldHandleDirectory(curChild)))
			{
				preprocessDirectory(curChild, pauser);
				traverseDirectory(curChild, pauser);
				postprocessDirectory(curChild, pauser);
			}
		}
	}

	/**
	 * -1 if checkFile sorts before the restart point, 0 if it is the restart point, 1 if it is an
	 * ancestor of it and 2 if it sorts after it.
	 */
	private int compareToStartPoint(FileLike checkFile)
	{
		FilePath checkPath = checkFile.getFilePath();
		int level = checkPath.getNumComponents() - 1;
		if (level >= startPoint.getNumComponents())
			return 2;
		int compare = checkPath.getComponent(level).compareTo(startPoint.getComponent(level));
		if (compare < 0)
			return -1;
		if (compare > 0)
			return 2;
		if (checkPath.getNumComponents() == startPoint.getNumComponents())
		{
			logger.debug(new DebugLogMessage("Found restart point {0}", startPoint));
			return 0;
		}
		return 1;
	}

	/**
	 * True when some include rule matches (or there are none) and no exclude rule matches.
	 */
	protected boolean shouldHandle(FileLike checkFile)
	{
		if (includeRules != null && includeRules.length > 0)
		{
			boolean included = false;
			for (Rule curRule : includeRules)
			{
				if (curRule.matchesRule(checkFile) != RuleMatch.kNoMatch)
				{
					included = true;
					break;
				}
			}
			if (!included)
				return false;
		}
		if (excludeRules != null)
		{
			for (Rule curRule : excludeRules)
			{
				if (curRule.matchesRule(checkFile) != RuleMatch.kNoMatch)
					return false;
			}
		}
		return true;
	}

	/**
	 * A directory is entered unless an exclude rule covers it and everything below it. Include
	 * rules do not stop the descent, since they may match only deeper entries.
	 */
	protected boolean shouldHandleDirectory(FileLike checkDirectory)
	{
		if (excludeRules != null)
		{
			for (Rule curRule : excludeRules)
			{
				if (curRule.matchesRule(checkDirectory) == RuleMatch.kFileMatches)
					return false;
			}
		}
		return true;
	}

	public abstract void handleFile(FileLike curFile, PauserControlleeIF pauser) throws AbortedException, IOException;

	public abstract void handleMountPoint(FileLike mountPoint, PauserControlleeIF pauser) throws AbortedException, IOException;

	public abstract void preprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser) throws AbortedException, IOException;

	public abstract void postprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser) throws AbortedException, IOException;
}

/*
 * Judges real files of a temporary tree with ordinary rules grouped in a RuleSet. Separately, it
 * builds an IncludeExcludeRule from nested path choices, then translates it under another root and
 * inverts it.
 */
package com.qualatia.util.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Selects the files of a temporary tree the way the scanners do: an item is taken when an include
 * rule matches and no exclude rule does.
 */
public class RuleSetTest
{
	private static File makeFile(File root, String path) throws Exception
	{
		File newFile = new File(root, path);
		newFile.getParentFile().mkdirs();
		Files.write(newFile.toPath(), new byte[10]);
		return newFile;
	}

	/**
	 * Any result but kNoMatch counts, so a kPartialMatch from an include rule selects the file,
	 * and one from an exclude rule drops it.
	 */
	private static boolean selected(Rule [] includeRules, Rule [] excludeRules, File checkFile) throws Exception
	{
		boolean included = false;
		for (Rule curRule:includeRules)
			included |= curRule.matchesRule(SystemInfo.getSystemInfo().getClientFileForFile(checkFile)) != RuleMatch.kNoMatch;
		for (Rule curRule:excludeRules)
			included &= curRule.matchesRule(SystemInfo.getSystemInfo().getClientFileForFile(checkFile)) == RuleMatch.kNoMatch;
		return included;
	}

	@Test
	public void selectsFilesOfTree() throws Exception
	{
		File root = Files.createTempDirectory("rules").toFile();
		File text = makeFile(root, "docs/a.txt");
		File doc = makeFile(root, "docs/b.doc");
		File oldText = makeFile(root, "docs/old.txt");
		// Dated 2000, before the DateBeforeRule's 2010 cut-off, so this is the only .txt file
		// dropped by date; the others keep today's time.
		oldText.setLastModified(new GregorianCalendar(2000, 0, 1).getTimeInMillis());
		File subText = makeFile(root, "docs/sub/c.txt");
		File cacheText = makeFile(root, "cache/x.txt");
		File hiddenText = makeFile(root, ".hidden/y.txt");

		RuleSet excludes = new RuleSet();
		excludes.setName("Excluded");
		excludes.addRule(new SubDirectoryOfRule(new File(root, "cache"), true));
		// y.txt has no leading "." but its parent .hidden does, so the test relies on this rule
		// catching files inside such a directory.
		excludes.addRule(new NameStartsWithRule(".", false, true));
		excludes.addRule(new DateBeforeRule(new GregorianCalendar(2010, 0, 1).getTime(), DateRule.kModificationDate));
		// Written in capitals yet expected to match a.txt, so with these flags the extension is
		// compared without regard to case.
		Rule [] includeRules = new Rule[] {new ExtensionEqualsRule(".TXT", true, false, false)};
		Rule [] excludeRules = new Rule[] {excludes};

		assertTrue(selected(includeRules, excludeRules, text));
		assertTrue(selected(includeRules, excludeRules, subText));
		assertFalse(selected(includeRules, excludeRules, doc));
		assertFalse(selected(includeRules, excludeRules, oldText));
		assertFalse(selected(includeRules, excludeRules, cacheText));
		assertFalse(selected(includeRules, excludeRules, hiddenText));
		assertTrue(selected(new Rule[] {new DateTodayRule(DateRule.kModificationDate)}, new Rule[0], text));
	}

	@Test
	public void nestedIncludeExclude() throws Exception
	{
		IncludeExcludeRule rule = new IncludeExcludeRule();
		rule.setRoot(File.separator, true);
		rule.includeExclude(FilePath.getFilePath("/docs"), true);
		rule.includeExclude(FilePath.getFilePath("/docs/sub"), false);
		rule.includeExclude(FilePath.getFilePath("/docs/sub/keep.txt"), true);

		// Ancestors of a choice give kPartialMatch. /docs/sub is excluded but stays partial
		// because keep.txt below it is included again. /cache lies outside every choice and gives
		// kNoMatch.
		assertEquals(RuleMatch.kPartialMatch, rule.matchesRule("/"));
		assertEquals(RuleMatch.kPartialMatch, rule.matchesRule("/docs"));
		assertEquals(RuleMatch.kFileMatches, rule.matchesRule("/docs/a.txt"));
		assertEquals(RuleMatch.kPartialMatch, rule.matchesRule("/docs/sub"));
		assertEquals(RuleMatch.kNoMatch, rule.matchesRule("/docs/sub/drop.txt"));
		assertEquals(RuleMatch.kFileMatches, rule.matchesRule("/docs/sub/keep.txt"));
		assertEquals(RuleMatch.kNoMatch, rule.matchesRule("/cache"));

		// Moved below a restore destination and inverted it excludes what was not selected
		IncludeExcludeRule excludeRule = rule.translate(FilePath.getFilePath("/dest/src"));
		excludeRule.setInverted(true);
		// Inverting swaps kFileMatches and kNoMatch, while the partly selected /docs/sub becomes
		// kNoMatch, so the directory itself is not excluded.
		assertEquals(RuleMatch.kNoMatch, excludeRule.matchesRule("/dest/src/docs/sub"));
		assertEquals(RuleMatch.kFileMatches, excludeRule.matchesRule("/dest/src/docs/sub/drop.txt"));
		assertEquals(RuleMatch.kNoMatch, excludeRule.matchesRule("/dest/src/docs/a.txt"));
		assertEquals(RuleMatch.kFileMatches, excludeRule.matchesRule("/dest/src/cache"));
		// The original still gives its old answer, so translate returned a new rule, and
		// setInverted on that rule left this one unchanged.
		assertEquals(RuleMatch.kPartialMatch, rule.matchesRule("/docs"));
	}
}

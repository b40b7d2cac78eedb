/*
 * Checks FinderColorRule on fake files that carry a chosen Finder color: with true the rule
 * matches just that color, and with false it matches just the files whose color differs, kNone
 * included.
 */
package com.qualatia.util.macos.macosx.rules;

import static org.junit.Assert.assertEquals;

import com.qualatia.util.FileLike;
import com.qualatia.util.macos.MacOSFinderColor;
import com.qualatia.util.macos.macosx.MacOSXHFSFileMetaData;
import com.qualatia.util.rules.RuleMatch;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class FinderColorRuleTest
{
	private static FileLike fileWithColor(MacOSFinderColor color)
	{
		final MacOSXHFSFileMetaData md = new MacOSXHFSFileMetaData();
		md.setFinderColor(color);
		// Every FileLike call other than getMetaData returns the string "/test", so a rule that
		// called a method with another return type would make the proxy throw ClassCastException.
		return (FileLike)Proxy.newProxyInstance(FileLike.class.getClassLoader(), new Class<?>[]{FileLike.class},
				(proxy, method, args) -> method.getName().equals("getMetaData") ? md : "/test");
	}

	@Test
	public void matchesFinderLabel()
	{
		FileLike redFile = fileWithColor(MacOSFinderColor.kRed);
		assertEquals(RuleMatch.kFileMatches, new FinderColorRule(MacOSFinderColor.kRed, true).matchesRule(redFile));
		assertEquals(RuleMatch.kNoMatch, new FinderColorRule(MacOSFinderColor.kBlue, true).matchesRule(redFile));
		assertEquals(RuleMatch.kNoMatch, new FinderColorRule(MacOSFinderColor.kRed, false).matchesRule(redFile));
		assertEquals(RuleMatch.kFileMatches, new FinderColorRule(MacOSFinderColor.kRed, false).matchesRule(fileWithColor(MacOSFinderColor.kNone)));
	}
}

package com.qualatia.util.rules;

/**
 * Result of testing an item against a rule. kFileMatches means the item and everything below it
 * match, kPartialMatch that only some items below it do.
 */
public enum RuleMatch
{
	kNoMatch,
	kFileMatches,
	kPartialMatch
}

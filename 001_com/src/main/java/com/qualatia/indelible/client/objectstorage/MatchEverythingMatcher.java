package com.qualatia.indelible.client.objectstorage;

/**
 * A matcher that accepts every object
 */

class MatchEverythingMatcher implements PropertyMatcher {
	private static final long serialVersionUID = -5309821352828626927L;

	public boolean propertyObjectMatches(Object objectToCheck)
	{
		return true;
	}
}

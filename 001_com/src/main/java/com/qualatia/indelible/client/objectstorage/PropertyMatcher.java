/*
 * Decides whether a search value matches; being Serializable, it can be passed in remote calls.
 */
package com.qualatia.indelible.client.objectstorage;

import java.io.Serializable;

public interface PropertyMatcher extends Serializable
{
	public boolean propertyObjectMatches(Object searchValue);
}

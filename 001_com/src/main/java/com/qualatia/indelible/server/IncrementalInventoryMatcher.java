/*
 * Matches stored inventory property values against one incremental inventory ID. A value matches
 * when it is an array of IDs and any element equals the held ID with timestamps ignored. The copy
 * constructor reuses the other matcher's ID object rather than copying it.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.objectstorage.PropertyMatcher;

import java.io.Serializable;

public class IncrementalInventoryMatcher implements PropertyMatcher, Serializable
{
    private static final long serialVersionUID = -7155544537093153061L;
    private IncrementalInventoryID idToMatch;
    
    public IncrementalInventoryMatcher(IncrementalInventoryID idToMatch)
    {
        this.idToMatch = idToMatch;
    }
    
    public IncrementalInventoryMatcher(IncrementalInventoryMatcher inventoryMatcher)
    {
        this.idToMatch = inventoryMatcher.idToMatch;
    }

    @Override
    public boolean propertyObjectMatches(Object objectToCheck)
    {
        // Any value that is not an ID array, including null, falls through to false.
        if (objectToCheck instanceof IncrementalInventoryID[])
        {
            IncrementalInventoryID [] idsToCheck = (IncrementalInventoryID[])objectToCheck;
            for (int curCheckIDNum = 0; curCheckIDNum < idsToCheck.length; curCheckIDNum++)
            {
                IncrementalInventoryID curCheckID = idsToCheck[curCheckIDNum];
                // Ignoring the timestamp lets inventories written at any earlier backup time match
                // the same search ID.
                if (idToMatch.equalsIgnoreTimestamp(curCheckID))
                    return true;
            }
        }
        return false;
    }
    
}

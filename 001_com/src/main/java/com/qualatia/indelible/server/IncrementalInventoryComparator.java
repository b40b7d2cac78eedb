/*
 * Orders inventories by the timestamp of the incremental ID in each that matches a given ID.
 * compare reads each inventory's incrementalInventoryID property array and sorts it by timestamp.
 * It picks the match through IncrementalInventoryID.getMatchingID, then compares the two picks
 * with the timestamp comparator.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.operationqueue.Inventory;

import java.util.Arrays;
import java.util.Comparator;

public class IncrementalInventoryComparator implements
		Comparator<Inventory> {

	private IncrementalInventoryID matchID; 

	public IncrementalInventoryComparator(IncrementalInventoryID matchID) 
	{
		this.matchID = matchID;
	}

	@Override
	public int compare(Inventory o1Inventory,
			Inventory o2Inventory) {
		IncrementalInventoryID [] o1IDs = (IncrementalInventoryID [])o1Inventory.getProperty("incrementalInventoryID");
		IncrementalInventoryID [] o2IDs = (IncrementalInventoryID [])o2Inventory.getProperty("incrementalInventoryID");
		IncrementalInventoryIDTimestampComparator comparator = new IncrementalInventoryIDTimestampComparator();
		
		// Both arrays are sorted in place, oldest first, before getMatchingID searches them.
		Arrays.sort(o1IDs, comparator);
		Arrays.sort(o2IDs, comparator);
		
		IncrementalInventoryID o1CompareID = IncrementalInventoryID.getMatchingID(matchID, o1IDs);
		IncrementalInventoryID o2CompareID = IncrementalInventoryID.getMatchingID(matchID, o2IDs);
		return comparator.compare(o1CompareID, o2CompareID);
	}

}

/*
 * Orders incremental inventory IDs by their timestamp field, oldest first.
 */
package com.qualatia.indelible.server;

import java.util.Comparator;

public class IncrementalInventoryIDTimestampComparator implements Comparator<IncrementalInventoryID> {

	public IncrementalInventoryIDTimestampComparator() 
	{
	}

	@Override
	public int compare(IncrementalInventoryID o1InventoryID,
			IncrementalInventoryID o2InventoryID) {
		long o1Time = o1InventoryID.timestamp;
		long o2Time = o2InventoryID.timestamp;
		// Only the sign of the difference is kept; timestamps 500 and 200 give 300, so the result
		// is 1.
		long compare = o1Time - o2Time;
		if (compare < 0)
			return -1;
		if (compare > 0)
			return 1;
		return 0;
	}

}

package com.qualatia.indelible.oid;

import org.apache.log4j.Logger;

/**
 * The object classes of the backup client and the ID class each gets. The classes are named, not
 * referenced, so this package does not depend on them; a class missing from the running program
 * is skipped.
 */
public class IndelibleBackupClientOIDs
{
	private static final Object[][] kMappings =
	{
		{"com.qualatia.indelible.client.OperationSet", OperationSetID.class},
		{"com.qualatia.indelible.client.ExecutionPlan", ExecutionPlanID.class},
		{"com.qualatia.indelible.client.ExecutionPlanStatus", ExecutionPlanStatusID.class},
		{"com.qualatia.indelible.client.mediasets.MediaSet", MediaSetID.class},
		{"com.qualatia.indelible.client.mediasets.MediaInfo", MediaID.class},
		{"com.qualatia.indelible.client.IndelibleRuleSet", IndelibleRuleSetID.class},
		{"com.qualatia.indelible.client.operationqueue.Queue", QueueID.class},
		{"com.qualatia.indelible.client.operationqueue.Inventory", InventoryID.class},
		{"com.qualatia.indelible.client.operationqueue.FileOperationQueue", FileOperationQueueID.class},
		{"com.qualatia.indelible.server.PerformanceInfo", PerformanceInfoID.class},
		{"com.qualatia.indelible.indeliblefs.IndelibleEntity", EntityID.class}
	};

	private static boolean initialized;

	/**
	 * Registers every mapping with ObjectIDFactory. Later calls do nothing.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void initMappings()
	{
		if (initialized)
			return;
		initialized = true;
		ClassLoader loader = IndelibleBackupClientOIDs.class.getClassLoader();
		for (Object[] curMapping : kMappings)
		{
			try
			{
				Class<?> objectClass = Class.forName((String)curMapping[0], false, loader);
				ObjectIDFactory.addMapping(objectClass, (Class<? extends ObjectID>)curMapping[1]);
			}
			catch (ClassNotFoundException e)
			{
				Logger.getLogger(IndelibleBackupClientOIDs.class).warn("No class " + curMapping[0] + ", no object ID mapping for it");
			}
		}
	}
}

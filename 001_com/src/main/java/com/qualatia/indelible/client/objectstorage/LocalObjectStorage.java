/*
 * Sets up the client's local object storage: it loads or creates a persisted generator ID, builds
 * an ObjectIDFactory from it, and creates each storage implementation with that factory and the
 * given properties, assigning them to fields inherited from ObjectStorage. The file-operation
 * queue storage is created after the inventory and queue storages because it receives both.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.oid.GeneratorID;
import com.qualatia.indelible.oid.GeneratorIDFactory;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.util.MonitoredProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalObjectStorage extends ObjectStorage	
{
	@SuppressWarnings("unused")
	public static void initStorage(MonitoredProperties properties)
	throws IOException
	{
		GeneratorID genID = null;
		// The generatorID file is kept in this directory; the directory is not created here, so
		// writing the file fails with an IOException if it is absent.
		File preferencesDir = new File(properties.getProperty("com.qualatia.indelible.preferencesDir"));
		// Read/create the generator ID
		File generatorIDFile = new File(preferencesDir, "generatorID");
		if (generatorIDFile.exists())
		{
			try {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(generatorIDFile));
				genID = (GeneratorID) ois.readObject();
			} catch (Exception e) {
				// Any failure reading or casting the stored ID is treated as no ID, so a fresh one
				// is generated and overwrites the file.
				genID = null;
			}
		}
		if (genID == null)
		{
			GeneratorIDFactory genIDFactory = new GeneratorIDFactory();
			genID = genIDFactory.createGeneratorID();
			// Persists the new ID so later starts reuse it; an IOException here propagates out of
			// initStorage.
			ObjectOutputStream ois = new ObjectOutputStream(new FileOutputStream(generatorIDFile));
			ois.writeObject(genID);
			ois.close();
		}
		// Every storage created below shares this one factory.
		oidFactory = new ObjectIDFactory(genID);
		operationSetStorage = new OperationSetStorageImpl(oidFactory, properties);
		executionPlanStorage = new ExecutionPlanStorageCore(oidFactory, properties);
		mediaSetStorage = new MediaSetStorageImpl(oidFactory, properties);
		ruleSetStorage = new IndelibleRuleSetStorageImpl(oidFactory, properties);
		queueStorage = new QueueStorageImpl(oidFactory, properties);
		inventoryStorage = new InventoryStorageImpl(oidFactory, properties);
		// The casts rely on inventoryStorage and queueStorage holding the implementations assigned
		// on the two lines above.
		fileOperationQueueStorage = new LocalFileOperationQueueStorageImpl(oidFactory, properties, (InventoryStorageImpl)inventoryStorage, (QueueStorageImpl)queueStorage);
		executionPlanStatusStorage = new ExecutionPlanStatusStorageImpl(oidFactory, properties);
		performanceInfoReaderStorage = new PerformanceInfoReaderStorageImpl(oidFactory);
	}
}

/*
 * Tests client object storage against temporary directories named in Properties. One test stores a
 * backup set and a scheduled plan, reads the set list through the RMI stub, and reads both objects
 * back through newly made storages. Two more tests cover plans and run statuses owned by the user
 * for UID 65534: deleting such a plan, and which user a status belongs to. ID mappings are set up
 * first in each test.
 */
package com.qualatia.indelible.client.objectstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.OperationSetDisplayInfo;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.GeneratorIDFactory;
import com.qualatia.indelible.oid.IndelibleBackupClientOIDs;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;

public class ObjectStorageTest
{
	/**
	 * Sockets for RMI bound to and connecting over the loopback address only. The host argument is
	 * ignored.
	 */
	static class LoopbackSocketFactory implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable
	{
		private static final long serialVersionUID = 1L;

		public Socket createSocket(String host, int port) throws IOException
		{
			return new Socket(InetAddress.getLoopbackAddress(), port);
		}

		public ServerSocket createServerSocket(int port) throws IOException
		{
			// Listens on the given port with a backlog of 50, accepting loopback connections only.
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}

		/**
		 * All instances compare equal with the same hash, so RMI treats any two of them as the
		 * same factory.
		 */
		public boolean equals(Object checkObject)
		{
			return checkObject instanceof LoopbackSocketFactory;
		}

		public int hashCode()
		{
			return 1;
		}
	}

	@Test
	public void storesAndReadsBackBackupSetAndExecutionPlan() throws Exception
	{
		File preferencesDir = Files.createTempDirectory("objectStorageTest").toFile();
		Properties properties = new Properties();
		properties.setProperty("com.qualatia.indelible.client.OperationSetStorageDirName", new File(preferencesDir, "operationSets").getPath());
		properties.setProperty("com.qualatia.indelible.client.ExecutionPlanStorageDirName", new File(preferencesDir, "executionPlans").getPath());
		// Installed before any storage is created, so exported storages listen on loopback only.
		IndelibleUnicastRemoteObject.setSocketFactories(new LoopbackSocketFactory(), new LoopbackSocketFactory());
		IndelibleBackupClientOIDs.initMappings();
		ObjectIDFactory oidFactory = new ObjectIDFactory(new GeneratorIDFactory().createGeneratorID());

		OperationSetStorageImpl setStorage = new OperationSetStorageImpl(oidFactory, properties);
		BackupSet backupSet = new BackupSet();
		backupSet.setName("Documents");
		// Storing the set gives it an OID, which the later lookups use.
		OperationSetID setID = (OperationSetID)setStorage.updateOperationSet(backupSet).getOID();

		// The exported storage answers through a dynamic proxy stub over RMI
		OperationSetStorage setStub = (OperationSetStorage)RemoteObject.toStub(setStorage);
		assertTrue(Proxy.isProxyClass(setStub.getClass()));
		// This call goes through the stub and should list the one set just stored.
		OperationSetDisplayInfo[] setInfos = setStub.getOperationSetsForUser();
		assertEquals(1, setInfos.length);
		assertEquals(setID, setInfos[0].getID());

		ExecutionPlanStorageCore planStorage = new ExecutionPlanStorageCore(oidFactory, properties);
		ScheduledExecutionPlan plan = planStorage.createScheduledExecutionPlan();
		plan.setName("Nightly");
		// One run date an hour ahead, 3,600,000 ms.
		plan.addExecutionAtDate(new Date(System.currentTimeMillis() + 3600000L));
		BackupExecutionAction backupAction = new BackupExecutionAction();
		backupAction.setBackupSet(backupSet);
		plan.appendExecutionAction(backupAction);
		planStorage.updateExecutionPlan(plan, false);

		// A storage started afresh over the same directories reads both back from disk
		ObjectStorage.operationSetStorage = new OperationSetStorageImpl(oidFactory, properties);
		OperationSet readSet = ObjectStorage.operationSetStorage.retrieveOperationSet(setID);
		assertTrue(readSet instanceof BackupSet);
		assertEquals("Documents", readSet.getName());
		// A second fresh plan storage reads the plan from the directory written above.
		ExecutionPlan readPlan = new ExecutionPlanStorageCore(oidFactory, properties).retrieveExecutionPlan((ExecutionPlanID)plan.getOID());
		assertTrue(readPlan instanceof ScheduledExecutionPlan);
		assertEquals("Nightly", readPlan.getName());
		assertEquals(1, ((ScheduledExecutionPlan)readPlan).getNumDates());
		BackupSet planSet = ((BackupExecutionAction)readPlan.getExecutionAction(0)).getBackupSet();
		// The plan's action refers to the stored set by the same OID.
		assertEquals(setID, planSet.getOID());
		assertEquals("Documents", planSet.getName());
	}

	@Test
	public void daemonRemovesPlanThatAnotherUserQueued() throws Exception
	{
		// A regular user's immediate plan runs in a subprocess engine, which acts as the administrator and removes the plan after it ran
		Properties properties = new Properties();
		properties.setProperty("com.qualatia.indelible.client.ExecutionPlanStorageDirName", Files.createTempDirectory("planOwnerTest").toString());
		IndelibleBackupClientOIDs.initMappings();
		ExecutionPlanStorageCore planStorage = new ExecutionPlanStorageCore(new ObjectIDFactory(new GeneratorIDFactory().createGeneratorID()), properties);
		ImmediateExecutionPlan plan = planStorage.createImmediateExecutionPlan();
		// The plan is owned by the user for UID 65534 rather than the one running the test.
		plan.setOwner(SystemInfo.getSystemInfo().getUserInfoForUID(65534));
		planStorage.updateObject(plan);

		planStorage.deleteExecutionPlan((ExecutionPlanID)plan.getOID());
		// After the delete, the storage holds no plans.
		assertEquals(0, planStorage.getObjects().size());
	}

	@Test
	public void runStatusBelongsToPlanUser() throws Exception
	{
		// The subprocess engine creates the status as root; it is listed for the plan's user, not root's
		IndelibleBackupClientOIDs.initMappings();
		ObjectIDFactory oidFactory = new ObjectIDFactory(new GeneratorIDFactory().createGeneratorID());
		MonitoredProperties properties = new MonitoredProperties(null, null);
		properties.setProperty("com.qualatia.indelible.client.ExecutionPlanStorageDirName", Files.createTempDirectory("statusOwnerPlans").toString());
		properties.setProperty("com.qualatia.indelible.client.ExecutionPlanStatusStorageDirName", Files.createTempDirectory("statusOwnerStatuses").toString());
		// The plan is only created, never stored. The status storage takes its owner from it.
		ImmediateExecutionPlan plan = new ExecutionPlanStorageCore(oidFactory, properties).createImmediateExecutionPlan();
		User planUser = SystemInfo.getSystemInfo().getUserInfoForUID(65534);
		plan.setOwner(planUser);

		ExecutionPlanStatusStorageImpl statusStorage = new ExecutionPlanStatusStorageImpl(oidFactory, properties);
		ExecutionPlanStatus status = statusStorage.createExecutionPlanStatus(plan, null, null, null, new Date(), false);
		// A status storage opened afresh reads the owner back from disk.
		assertEquals(planUser, new ExecutionPlanStatusStorageImpl(oidFactory, properties).retrieveObject(status.getOID()).getOwner());
		// The running user is not the plan's user, so none of the statuses are listed for them.
		assertEquals(0, statusStorage.getStatuses().length);
	}
}

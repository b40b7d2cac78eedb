/*
 * Connects this process to the executor's storage services. initStorage finds the ExecutorControl
 * object through an RMI registry. On Linux and on non-PowerPC Mac OS X it reaches the registry
 * over a Unix-domain socket; elsewhere it uses loopback TCP. It then fills the inherited static
 * storage fields from that object and wraps several of them in local proxy classes. Finally it
 * starts a background thread that pings three of the stores until they all answer, so initStorage
 * returns without waiting for the executor to respond.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.AFUNIXClientSocketAsUserFactory;
import com.qualatia.indelible.client.LocalSecurityServerSASLCBH;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.executor.LocalSecurityServer;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationServerFirehoseClient;
import com.qualatia.indelible.oid.ClientObjectIDFactory;
import com.qualatia.util.OSType;
import com.qualatia.util.ProcessorType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.File;
import java.io.IOException;
import java.net.SocketAddress;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.rmi.AFUNIXNaming;

public class RemoteObjectStorage extends ObjectStorage implements Runnable
{
	static Logger logger = org.apache.log4j.Logger.getLogger(RemoteObjectStorage.class);
	/**
	 * This is set only in the TCP branch and stays null on the Unix-socket path.
	 */
	private static Registry saslRMIRegistry;
	
	public static void initStorage(Properties properties) throws IOException, RemoteException,
	NotBoundException, UserNotFoundException
	{
		SystemInfo sysInfo = SystemInfo.getSystemInfo();
		LocalSecurityServer lss = null;
		ExecutorControl ec = null;
		// For example, Linux on any processor or Mac OS X on Intel takes the socket path, while
		// PowerPC Mac OS X and any other OS use TCP.
		boolean useAFUnix = (sysInfo.getOSType() == OSType.kMacOSX && 
				          sysInfo.getProcessorType() != ProcessorType.kPowerPC) ||
				          sysInfo.getOSType() == OSType.kLinux;
		if (useAFUnix)
		{
			// The property must be set on this path, because a missing value leaves socketsDir
			// null and new File(null) throws NullPointerException.
			String socketsDir = properties.getProperty("com.qualatia.indelible.client.localSocketDir");
			File executorSocketsDir = new File(new File(socketsDir), 
					"executor");
			// The factory is given the executor subdirectory and the same number that is passed as
			// the registry port on the next line, so the two must stay equal.
			AFUNIXClientSocketAsUserFactory clientFactory = new AFUNIXClientSocketAsUserFactory(100001, executorSocketsDir, null, null, null);
			Registry afUnixRegistry = LocateRegistry.getRegistry("127.0.0.1", 100001, clientFactory);
			ec = (ExecutorControl) afUnixRegistry.lookup("com.qualatia.indelible.client.executor.ExecutorControl");
		}
		else
		{
			// The port defaults to 2002 when the property is absent, and a non-numeric value
			// throws NumberFormatException.
			int registryPort = Integer.parseInt(properties.getProperty("com.qualatia.indelible.client.RegistryPort", 
					"2002"));

			logger.debug(new DebugLogMessage("Looking for registry at port {0}", new Integer(registryPort)));
			saslRMIRegistry = LocateRegistry.getRegistry("127.0.0.1", registryPort);
			logger.debug(new DebugLogMessage("Looking up LocalSecurityServer"));	
			String hostPrefix = "//127.0.0.1:"+registryPort;
			ec = (ExecutorControl) saslRMIRegistry.lookup(hostPrefix+"/com.qualatia.indelible.client.executor.ExecutorControl");
		}
		// From this point both connection paths run the same ExecutorControl calls.
		lss = ec.getLocalSecurityServer();
		SocketAddress executorSecurityServerAddr = ec.getExecutorSecurityServer();
		executorSecurityServer = new EntityAuthenticationServerFirehoseClient(executorSecurityServerAddr);
		User curUser = sysInfo.getUser();
		lss.getUserPasswordFile(curUser);
		LocalSecurityServerSASLCBH.setup(lss);

		
		logger.debug(new DebugLogMessage("Looking up BackupSetStorage"));	
		operationSetStorage = ec.getOperationSetStorage();

		logger.debug(new DebugLogMessage("Looking up ExecutionSetStorage"));	
		executionPlanStorage = new ExecutionPlanStorageProxy(ec.getExecutionPlanStorage());

		logger.debug(new DebugLogMessage("Binding MediaSetStorage"));
		mediaSetStorage = ec.getMediaSetStorage();
		
		logger.debug(new DebugLogMessage("Binding RuleSetStorage"));	
		ruleSetStorage = ec.getRuleSetStorage();
			
		logger.debug(new DebugLogMessage("Binding QueueStorage"));
		queueStorage = ec.getQueueStorage();
			
		inventoryStorage = ec.getInventoryStorage();
		
		// Only the execution-plan, file-operation-queue and performance-info stores and the OID
		// supplier are wrapped locally; the other fields hold the references exactly as returned.
		fileOperationQueueStorage = new RemoteFileOperationQueueStorageProxy(ec.getRemoteFileOperationQueueStorage());
		
		oidFactory = new ClientObjectIDFactory(ec.getRemoteOIDSupplier());
		
		executionPlanStatusStorage = ec.getExecutionPlanStatusStorage();
		
		performanceInfoReaderStorage = new RemotePerformanceInfoStorageProxy(ec.getPerformanceInfoReaderStorage());
		
		
		// MediaSet receives the factory only after oidFactory has been assigned on the line above.
		MediaSet.setOIDFactory(oidFactory);
		logger.debug(new DebugLogMessage("Kicking off pre authentication thread"));
		// The new instance serves only as the Runnable; run reads the static fields assigned
		// above, so this step must come last.
		Thread preAuthenticate = new Thread(new RemoteObjectStorage(), "Preauthenticate thread");
		preAuthenticate.start();
	}

	@Override
	public void run() {
		// Each pass calls getLastChangedTime on the three stores in turn; a RemoteException
		// abandons the pass, and after a 10-second sleep the next pass restarts from the first
		// store.
		boolean success = false;
		RemoteException lastException = null;
		int timesReported = 0;
		while (!success)
		{
			try
			{
				operationSetStorage.getLastChangedTime();
				logger.debug(new DebugLogMessage("BackupSetStorage connection initialized"));
				executionPlanStorage.getLastChangedTime();
				logger.debug(new DebugLogMessage("ExecutionPlanStorage connection initialized"));
				mediaSetStorage.getLastChangedTime();
				logger.debug(new DebugLogMessage("MediaSetStorage bound successfully"));				
				success = true;
			} catch (RemoteException e)
			{
				// Repeats of the same exception class are counted, and one is logged only when the
				// count passes 50 and wraps to 0. The first failure and then failures 51, 101 and
				// so on are logged, which is roughly every 500 seconds; a different exception
				// class is logged at once.
				if (lastException != null && lastException.getClass().equals(e.getClass()))
				{
					timesReported++;
					if (timesReported > 50)
						timesReported = 0;
				}
				else
					timesReported = 0;
				if (timesReported == 0)
				{
					logger.error(new ErrorLogMessage("Remote exception while contacting executor - retrying"), e);
					timesReported++;
					lastException = e;
				}
			}
			if (!success)
				try {
					// Interruption is ignored, so only a fully successful pass ends the thread.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
		}
	}

	public static Registry getRMIRegistry()
	{
		// This returns null unless initStorage took the TCP branch.
		return saslRMIRegistry;
	}
}

/*
 * Command-line tool that queues one immediate backup or synchronization with the executor service.
 * main builds an IndelibleCmd, and its constructor does all the work in a fixed order. It parses
 * and checks arguments, then initializes client preferences and log4j. It then reaches the remote
 * object storage with retries and looks up ExecutorControl in the local RMI registry. Finally it
 * requests a trial if needed, builds the operation set, and stores an immediate execution plan
 * that holds one action for it. A failure after argument checking is logged and ends the
 * constructor early, leaving succeeded false.
 */
package com.qualatia.indelible.client.indeliblecmd;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ExecutionAction;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.SynchronizationSet;
import com.qualatia.indelible.client.SynchronizationExecutionAction;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.objectstorage.RemoteObjectStorage;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.ClientFile;
import com.qualatia.util.DeferredEventProcessor;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;

import cryptix.sasl.ClientFactory;
import cryptix.sasl.ServerFactory;
import cryptix.sasl.security.Sasl;

import java.io.File;
import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class IndelibleCmd {
	
	Logger logger = Logger.getLogger(IndelibleCmd.class);
	ExecutorControl executorControl;
	HashMap<String, ArrayList<String>> options;
	
	/**
	 * Exit status is 2 for argument errors thrown from setOptions or checkOptions, 1 when the
	 * constructor returned early, and 0 once the plan is stored.
	 */
	public static void main(String[] args) {
		IndelibleCmd cmd;
		try
		{
			cmd = new IndelibleCmd(args);
		}
		catch (IllegalArgumentException e)
		{
			System.err.println("IndelibleCmd: "+e.getMessage());
			System.err.println("usage: IndelibleCmd -source DIR... -destination DIR [-versioned|-clone|-compressed|-synchronize] [-v]");
			System.exit(2);
			return;
		}
		System.exit(cmd.succeeded ? 0 : 1);
	}

	/**
	 * Field initializers run before the constructor body, so this starts false even though it is
	 * declared below main. It is set true only after the execution plan is stored.
	 */
	boolean succeeded = false;

	/**
	 * A command that does not run: its options are parsed and its set built step by step.
	 */
	IndelibleCmd()
	{
	}

	public IndelibleCmd(String [] args)
	{
		// Both argument steps run before anything remote is contacted, so usage errors reach main
		// as IllegalArgumentException and no connection is attempted.
		setOptions(args);
		checkOptions();
		try
		{
			// The preferences need a dispatch-thread checker; this one calls every thread the
			// dispatch thread and throws InternalError if asked to dispatch deferred events.
			IndelibleClientPreferences.initPreferences(new CheckCorrectDispatchThread(){

				public void fireEventsOnDispatchThread(
						DeferredEventProcessor processor) {
					throw new InternalError("Should not be called");
					
				}

				public boolean isEventDispatchThread() {
					// The command line tool treats every thread as the dispatch thread
					return true;
				}});
		} catch (IOException e1)
		{
			logger.fatal(Internationalization.__("IndelibleClientPreferences init failed"), e1);
			return;
		}
		Properties clientProperties = IndelibleClientPreferences.getProperties();
		// log4j is configured from the client properties first, so the level chosen below
		// overrides whatever that configuration set for this logger.
		PropertyConfigurator.configure(clientProperties);
		// -verbose or -v counts even with no values, because setOptions stores an empty list for a
		// bare option.
		if (options.get("verbose") == null && options.get("v") == null)
		{
			logger.setLevel(Level.WARN);
		}
		else
			logger.setLevel(Level.DEBUG);
		
		// The callback handler property and both SASL factories are set before any remote
		// connection is attempted below.
		System.setProperty("cryptix.sasl.rmi.callback.handler","com.qualatia.indelible.client.LocalSecurityServerSASLCBH");
        Sasl.setSaslServerFactory(new ServerFactory());
        Sasl.setSaslClientFactory(new ClientFactory());
        boolean connectionEstablished = false;
        // Keep retrying, once a second for a minute, until the remote object storage is reachable
        for (int tries = 0; !connectionEstablished; tries++)
        {
            try
            {
                logger.debug("Connection to RemoteObjectStorage");
                RemoteObjectStorage.initStorage(clientProperties);   // Make sure that the storage is ready to go
                connectionEstablished = true;
            }
            catch (Exception e)
            {
            	// Attempts run with tries 0 to 60, so there are 61 attempts and 60 one-second
            	// sleeps; the 61st failure prints the error and gives up without sleeping.
            	if (tries >= 60)
            	{
            		System.err.println("IndelibleCmd: cannot reach the executor: "+e);
            		return;
            	}
            	// An interrupt while waiting abandons the run silently, with succeeded still
            	// false.
            	try { Thread.sleep(1000); } catch (InterruptedException ie) { return; }
            }
        }
		logger.debug("Setting up operation set and execution plan storage");
        ObjectStorage.getOperationSetStorage();
        ExecutionPlanStorageIF eps =  ObjectStorage.getExecutionPlanStorage();
		
		int executorStatus;
		try
		{
			setupExecutorControl(clientProperties);
			executorStatus = 0;
		} catch (RemoteException e)
		{
			logger.fatal(Internationalization.__("setupExecutorControl failed"), e);
			return;
		} catch (NotBoundException e)
		{
			logger.fatal(Internationalization.__("setupExecutorControl failed"), e);
			return;
		}
		
		
		try
		{
			executorStatus = executorControl.registrationStatus();
		} catch (RemoteException e)
		{
			logger.fatal(Internationalization.__("getExecutorStatus failed"), e);
			return;
		}
		
		try
		{
			// A status of 0 causes a trial request; any other status goes ahead unchanged.
			switch(executorStatus)
			{
			case 0:
				executorControl.requestTrial();
				logger.info(Internationalization.__("Registered for trial period"));
				break;
			default:
				break;
			}
		} catch (RemoteException e)
		{
			logger.fatal(Internationalization.__("getExecutorStatus failed"), e);
			return;
		} catch (IOException e)
		{
			logger.fatal(Internationalization.__("getExecutorStatus failed"), e);
			return;
		}
		OperationSet runSet;
		try
		{
			runSet = buildOperationSet(options);
		} catch (IOException e)
		{
			logger.fatal(Internationalization.__("Caught exception IOException"), e);
			return;
		} catch (UserNotFoundException e)
		{
			logger.fatal(Internationalization.__("Caught exception IOException"), e);
			return;
		}
		// buildOperationSet returns either a BackupSet or a SynchronizationSet, so exactly one of
		// the two branches below sets the action.
		ExecutionAction action = null;
		if (runSet instanceof BackupSet)
		{
			BackupExecutionAction backupAction = new BackupExecutionAction();
			backupAction.setBackupSet((BackupSet) runSet);
			action = backupAction;
		}
		if (runSet instanceof SynchronizationSet)
		{
			// The action refers to its set by ID, so the set is stored first
			try
			{
				// runSet is replaced by the set returned from storage, so the action is built from
				// the stored set.
				runSet = ObjectStorage.getOperationSetStorage().updateOperationSet(runSet);
			} catch (IOException e)
			{
				logger.error(new ErrorLogMessage("Caught exception IOException"), e);
				System.err.println("IndelibleCmd: could not store the synchronization set: "+e);
				return;
			}
			SynchronizationExecutionAction syncAction = new SynchronizationExecutionAction();
			syncAction.setSynchronizationSet((SynchronizationSet) runSet);
			action = syncAction;
		}
		try
		{
			// The plan is created, given its action, marked ready and then stored; succeeded is
			// set only after the store returns.
			ImmediateExecutionPlan immediatePlan = eps.createImmediateExecutionPlan();
			immediatePlan.appendExecutionAction(action);
			immediatePlan.setReadyToExecute(true);
			eps.updateExecutionPlan(immediatePlan, true);
			succeeded = true;
		} catch (RemoteException e)
		{
			logger.error(new ErrorLogMessage("Caught exception RemoteException"), e);
			return;
		} catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Caught exception IOException"), e);
			return;
		}
	}

	public void setupExecutorControl(Properties properties) throws RemoteException, NotBoundException 
	{
		int registryPort = Integer.parseInt(properties.getProperty("com.qualatia.indelible.client.RegistryPort", "2002"));
		Registry saslRMIRegistry = LocateRegistry.getRegistry("127.0.0.1",
				registryPort);

		String hostPrefix = "//127.0.0.1:"+registryPort;
		executorControl = (ExecutorControl) saslRMIRegistry
				.lookup(hostPrefix + "/" + "com.qualatia.indelible.client.executor.ExecutorControl");
		
	}
	
	/**
	 * Each argument that starts with "-" opens an option, and the plain arguments after it become
	 * its values. For example, "-source a -source b -destination d" gives source=[a,b] and
	 * destination=[d]. A bare option maps to an empty list, which is why presence is tested with
	 * != null. Any argument beginning with "-" is taken as an option, never as a value.
	 */
	void setOptions(String [] args)
	{
		String curArg = null;
		ArrayList<String> curArgValues = null;
		options = new HashMap<String, ArrayList<String>>();
		for (int curOptionNum = 0; curOptionNum < args.length; curOptionNum++)
		{
			if (args[curOptionNum].startsWith("-"))
			{
				// The previous option's list is stored before switching; storing a list fetched
				// from the map again just replaces it with itself.
				if (curArg != null)
				{
					options.put(curArg, curArgValues);
				}
				
				curArg = args[curOptionNum].substring(1);
				// Reusing the existing list makes a repeated option add to its earlier values
				// instead of replacing them.
				curArgValues = options.get(curArg);
				if (curArgValues == null)
					curArgValues = new ArrayList<String>();
			}
			else
			{
				if (curArgValues != null)
				{
					curArgValues.add(args[curOptionNum]);
				}
				else
					throw new IllegalArgumentException("value \""+args[curOptionNum]+"\" given before any option");
			}
		}
		// The last option is never followed by another "-" argument, so it is stored here after
		// the loop.
		if (curArg != null)
		{
			options.put(curArg, curArgValues);
		}
	}
	
	/**
	 * Checks the options before anything is contacted: one destination, and at least one source
	 * (exactly one with -synchronize).
	 */
	void checkOptions()
	{
		ArrayList<String> destinations = options.get("destination");
		if (destinations == null || destinations.size() < 1)
			throw new IllegalArgumentException("Must have a destination");
		if (destinations.size() > 1)
			throw new IllegalArgumentException("Maximum of one destination");
		ArrayList<String> sources = options.get("source");
		if (sources == null || sources.size() == 0)
			throw new IllegalArgumentException("Must have at least one source");
		if (options.get("synchronize") != null && sources.size() != 1)
			throw new IllegalArgumentException("-synchronize needs exactly one source folder");
	}

	OperationSet buildOperationSet(HashMap<String, ArrayList<String>> options) throws IOException, UserNotFoundException
	{
		OperationSet	returnSet;
		
		returnSet = null;
		// The destination is built first because its synchronize option decides which kind of set
		// is created.
		BackupDest dest = buildDestination(options);
		
		if (dest.getOptions().isSynchronize())
		{
			logger.debug("Creating synchronization set");
			SynchronizationSet syncSet = new SynchronizationSet();
			ArrayList<String> syncSources = options.get("source");
			if (syncSources == null || syncSources.size() != 1)
				throw new IllegalArgumentException("-synchronize needs exactly one source folder");
			// The single source folder, made absolute, becomes the primary side with the
			// synchronize and leave-missing options. The destination also gets leave-missing and
			// becomes the secondary side.
			LocalFSBackupDest primary = LocalFSBackupDest.getLocalFSBackupDest(SystemInfo.getSystemInfo().getClientFileForPath(new File(syncSources.get(0)).getAbsolutePath()));
			primary.addOption(BackupDest.kSynchronizeDest);
			primary.addOption(BackupDest.kLeaveMissingItems);
			dest.addOption(BackupDest.kLeaveMissingItems);
			syncSet.setPrimary(primary);
			syncSet.setSecondary((LocalFSBackupDest) dest);
			returnSet = syncSet;
		}
		else
		{
			logger.debug("Creating backup set");
			BackupSet backupSet = new BackupSet();
			backupSet.addBackupDest(dest);
			ArrayList<String> sources = options.get("source");
			if (sources == null || sources.size() == 0)
			{
				throw new IllegalArgumentException("Must have at least on source");
			}
			Iterator<String> sourcesIterator = sources.iterator();
			while(sourcesIterator.hasNext())
			{
				String sourcePath = sourcesIterator.next();
				File sourceFile = new File(sourcePath);
				// Each source path is resolved to its volume. If the path is the volume root, the
				// whole volume is added; otherwise only a client file for that path is added. For
				// example, "/" on the boot volume adds the volume, while "/Users/x/Documents" adds
				// just that folder.
				Volume volume = SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(sourceFile.getAbsolutePath());
				String volumeRootPath = volume.getRoot().getAbsolutePath();
				String newFilePath = sourceFile.getAbsolutePath();
				if (volumeRootPath.equals(newFilePath))
				{
					backupSet.addSourceRoot(volume);
				}
				else
				{
					backupSet.addSourceRoot(volume.getClientFile(sourceFile.getAbsolutePath(), sourceFile.getAbsolutePath()));
				}
			}
			returnSet = backupSet;
		}
		logger.debug("Created operation set "+returnSet.toString());
		return returnSet;
	}
	
	BackupDest buildDestination(HashMap<String, ArrayList<String>> options) throws IOException
	{
		ArrayList<String> destinations = options.get("destination");
		// Repeats the checks from checkOptions, so this method also rejects a missing or repeated
		// destination when it is called without them.
		if (destinations == null || destinations.size() != 1)
		{
			if (destinations == null || destinations.size() < 1)
				throw new IllegalArgumentException("Must have a destination");
			if (destinations.size() > 1)
				throw new IllegalArgumentException("Maximum of one destination");
		}
		String destinationDirPath = destinations.get(0);
		logger.debug("destinationDirPath = "+destinationDirPath);
		
		ClientFile destinationDir = SystemInfo.getSystemInfo().getClientFileForPath(destinationDirPath);
		LocalBackupDest returnDest = LocalFSBackupDest.getLocalFSBackupDest(destinationDir);
		boolean isClone = false;
		// Only one mode option is applied, in the order synchronize, versioned, clone, then simple
		// copy, so "-versioned -clone" gives a versioned destination. The compressed option is
		// added separately afterwards: "-clone -compressed" ignores it, while "-synchronize
		// -compressed" adds it.
		if (options.get("synchronize") != null)
			returnDest.addOption(BackupDest.kSynchronizeDest);
		else
		{
			if (options.get("versioned") != null)
				returnDest.addOption(BackupDest.kVersionedDest);
			else
			{
				if (options.get("clone") != null)
				{
					returnDest.addOption(BackupDest.kCloneDest);
					isClone = true;
				}
				else
					returnDest.addOption(BackupDest.kSimpleCopyDest);
			}
		}
		// Clones are never compressed
		if (!isClone)
		{
			if (options.get("compressed") != null)
			{
				returnDest.addOption(BackupDest.kCompressedDest);
			}
		}
		return returnDest;
	}
}

/*
 * Command-line entry point that mounts a backup destination's restore view as a FUSE file system
 * on Mac OS X. main reads -d/--fileDest and -m/--mountPoint, builds the object from the
 * destination path, then calls setupFS and runLoop in that order. The constructor initializes
 * preferences, SASL factories, object-id mappings, object storage and an ExecutorControl looked up
 * in the local RMI registry, then reads the local destination. setupFS asks ExecutorControl for a
 * restore server for that destination and wraps it in a RestoreFSVolume, and runLoop hands the
 * volume to LuwakMain, mounts it and blocks until the loop ends.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.macos.macosx.MacOSXLocalFSBackupDest;
import com.qualatia.indelible.client.objectstorage.RemoteObjectStorage;
import com.qualatia.indelible.oid.IndelibleBackupClientOIDs;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.RemoteRestoreServer;
import com.qualatia.luwak.LuwakMain;
import com.qualatia.luwak.inode.FUSEInodeAdapter;
import com.qualatia.luwak.macosx.OSXMountOptions;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.pauseabort.AbortedException;

import cryptix.sasl.ClientFactory;
import cryptix.sasl.ServerFactory;
import cryptix.sasl.security.Sasl;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

public class RestoreFSMain
{
	
	LuwakMain luwakMain;
	private RemoteRestoreServer server;
	private RestoreFSVolume volume;
	MonitoredProperties dataBackupProperties = null;
	ExecutorControl executorControl;
	/**
	 * Destination read in the constructor; setupFS needs it set to obtain the restore server.
	 */
	private BackupDest dest;
	
	public static void main(String[] args) 
	{
		LongOpt[] longOptions = new LongOpt[2];
		longOptions[0] = new LongOpt("fileDest", LongOpt.REQUIRED_ARGUMENT, null, 'd');
		longOptions[1] = new LongOpt("mountPoint", LongOpt.REQUIRED_ARGUMENT, null, 'm');
		int opt;
		
		String dirPathStr = null;
		FilePath dirPath = null;
		String mountPath = null;
		
		// Short options d and m each take an argument, matching the two long options.
		Getopt getOpt = new Getopt("RestoreFSMain", args, "d:m:", longOptions);
		RestoreFSMain main = null;
		try
		{
			while ((opt = getOpt.getopt()) != -1)
			{
				switch (opt)
				{
				case 'd':
					dirPathStr = getOpt.getOptarg();
					dirPath = FilePath.getFilePath(dirPathStr);
					// The object is built only when -d is seen, so the registry lookup and
					// destination read happen during option parsing; a repeated -d builds a new
					// object and the last one is used.
					main = new RestoreFSMain(dirPath);
					break;

				case 'm':
					mountPath = getOpt.getOptarg();
					break;
				}
			}
			
			// setupFS must follow construction because it uses executorControl and dest, which are
			// set there.
			main.setupFS();
			File mountDir = new File(mountPath);
			// A failed mkdir is not checked here; the isDirectory test below then rejects the path
			// and exits with status 1.
			if (!mountDir.exists())
				mountDir.mkdir();
			if (!mountDir.isDirectory())
			{
				System.err.println(mountPath+" is not a directory");
				System.exit(1);
			}
			// Blocks until the FUSE loop finishes.
			main.runLoop(mountPath);
		} catch (Throwable e)
		{
			// Any Throwable from parsing, setup or mounting is printed, and main then returns.
			e.printStackTrace();
		}

	}
	
	/**
	 * initCommon runs first so that preferences, the SASL factories, the object storage and
	 * executorControl are in place before readInfo and setupFS need them.
	 */
	public RestoreFSMain(FilePath destinationPath) throws IOException, NotBoundException, KeysDontMatchException, UserNotFoundException
	{
		initCommon();
		// The path is resolved to a client file and opened as a local file-system destination;
		// readInfo loads its stored information before the destination is kept in dest.
		ClientFile destRoot = SystemInfo.getSystemInfo().getClientFileForPath(destinationPath);
		LocalFSBackupDest localDest = LocalFSBackupDest.getLocalFSBackupDest(destRoot);
		localDest.readInfo();
		dest = localDest;
	}
	
	public void setupFS() throws IOException, KeysDontMatchException, UserNotFoundException, AbortedException
	{
		// The restore server comes from ExecutorControl for the destination read in the
		// constructor; the volume then starts its own restore session on it.
		server = executorControl.getRemoteBackupServer(dest, null, false);
		volume = new RestoreFSVolume(server);
	}
	
	public void runLoop(String mountPath) throws IOException, InterruptedException
	{
		luwakMain = new LuwakMain(new FUSEInodeAdapter<RestoreFSInode,
				RestoreFSInodeManager,
				RestoreFSFileHandle, 
				RestoreFSDirHandle, 
				RestoreFSHandleManager>(volume));
		// The channel is set up and the request loop started before the mount is requested, and
		// the call then waits for the loop to finish.
		luwakMain.setupChannel();
		luwakMain.startLoop();
		
		// The mount allows other users, uses extended security, reports the file-system type name
		// hfs and is marked as a local volume.
		OSXMountOptions mountOptions = new OSXMountOptions();
		mountOptions.setMountPath(mountPath);
		mountOptions.setVolumeName("TmTest");
		mountOptions.setAllowOther(true);
		mountOptions.setDebug(false);
		mountOptions.setExtendedSecurity(true);
		mountOptions.setFSTypeName("hfs");
		mountOptions.setLocalVol(true);
		luwakMain.setupMount(mountOptions);
		
		luwakMain.waitForLoopFinish();		
	}
		
	


	public void initCommon() throws IOException, RemoteException, NotBoundException, UserNotFoundException
	{
		// Preferences load first because their properties feed object storage and the registry
		// port.
		IndelibleClientPreferences.initPreferences(null);	// Initialize preferences
		dataBackupProperties = IndelibleClientPreferences.getProperties();
		 
		// Set up our SASL callback handler
		System.setProperty("cryptix.sasl.rmi.callback.handler", "com.qualatia.indelible.client.LocalSecurityServerSASLCBH"); //$NON-NLS-1$ //$NON-NLS-2$
		Sasl.setSaslServerFactory(new ServerFactory());
		Sasl.setSaslClientFactory(new ClientFactory());
		// Sets up the object-id factory, with its mappings, that reading a destination's volume set needs
		IndelibleBackupClientOIDs.initMappings();
		RemoteObjectStorage.initStorage(dataBackupProperties);

		setupExecutorControl(dataBackupProperties);
	}
	
	public void setupExecutorControl(Properties properties) throws RemoteException, NotBoundException
	{
		// The port defaults to 2002 when the property is absent; a non-numeric value makes
		// parseInt throw NumberFormatException.
		int registryPort= Integer.parseInt(properties.getProperty("com.qualatia.indelible.client.RegistryPort", "2002"));	 //$NON-NLS-1$ //$NON-NLS-2$
		Registry saslRMIRegistry= LocateRegistry.getRegistry("127.0.0.1", registryPort); //$NON-NLS-1$
		
		String hostPrefix = "//127.0.0.1:"+registryPort; //$NON-NLS-1$

		executorControl = (ExecutorControl) saslRMIRegistry.lookup(hostPrefix+"/"+ExecutorControl.class.getName()); //$NON-NLS-1$
	}

}

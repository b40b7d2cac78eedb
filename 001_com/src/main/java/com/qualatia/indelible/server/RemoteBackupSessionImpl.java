/*
 * Publishes a local BackupSession through Java RMI so that a remote caller can drive a backup.
 * Most methods simply forward to the wrapped session and return its result. Pause, resume and
 * abort go instead to a PauseAbort that every constructor creates and installs into the session
 * with setPauser, so the remote controls and the session hold the same instance. The security
 * server and mover identities come from process-wide singletons rather than from the session.
 * Progress indicators arriving over RMI are wrapped before the session sees them.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.indeliblefs.datamover.DataMoverReceiver;
import com.qualatia.indelible.indeliblefs.security.EntityAuthentication;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationClient;
import com.qualatia.indelible.oid.EntityID;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

public class RemoteBackupSessionImpl extends UnicastRemoteObject implements RemoteBackupSession
{
	private static final long serialVersionUID = 1305608848389902056L;
	/**
	 * Only the first constructor assigns this, so it stays null for objects built with an explicit
	 * port, and getEntityAuthentication then returns null.
	 */
	EntityAuthentication ourAuthentication;
	BackupSession localBackupSession;
	/**
	 * Created once per object and also stored in localBackupSession, so abort, pause and resume
	 * called here act on the same instance the session was given.
	 */
	PauseAbort pauser;
	
	/**
	 * Exports on an anonymous port chosen by RMI. This is the only constructor that stores an
	 * EntityAuthentication.
	 */
	public RemoteBackupSessionImpl(BackupSession localBackupSession, EntityAuthentication ourAuthentication) throws RemoteException
	{
		this.localBackupSession = localBackupSession;
		this.ourAuthentication = ourAuthentication;
		// The pauser logs through the session's default logger, so localBackupSession must be
		// non-null here or construction fails with a NullPointerException before export is useful.
		pauser = new PauseAbort(localBackupSession.getDefaultLogger());
		// Installing the pauser in the session is what ties the remote pause, resume and abort
		// calls to the running backup; skipping it would leave those calls acting on an object the
		// session never sees.
		localBackupSession.setPauser(pauser);
	}
	/**
	 * @param port
	 * @throws RemoteException
	 */
	public RemoteBackupSessionImpl(BackupSession localBackupSession, int port) throws RemoteException
	{
		// Exports on the given port; by RMI convention a port of 0 lets the runtime choose one,
		// matching the first constructor.
		super(port);
		this.localBackupSession = localBackupSession;
		pauser = new PauseAbort(localBackupSession.getDefaultLogger());
		localBackupSession.setPauser(pauser);
	}

	/**
	 * @param port
	 * @param csf
	 * @param ssf
	 * @throws RemoteException
	 */
	public RemoteBackupSessionImpl(BackupSession localBackupSession,
			int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf)
			throws RemoteException
	{
		// Exports on the given port using the supplied socket factories, so the connection setup
		// (for example a secured transport) is decided by csf and ssf rather than by RMI defaults.
		super(port, csf, ssf);
		this.localBackupSession = localBackupSession;
		pauser = new PauseAbort(localBackupSession.getDefaultLogger());
		localBackupSession.setPauser(pauser);
	}

	@Override
	public boolean deleteOldestVersion() throws AbortedException, IOException,
			RemoteException, UserNotFoundException
	{
		return localBackupSession.deleteOldestVersion();
	}

	@Override
	public void discardSession() throws AbortedException, IOException,
			RemoteException, KeysDontMatchException
	{
		localBackupSession.discardSession();

	}

	@Override
	public void finalizeSource() throws AbortedException, IOException,
			RemoteException
	{
		localBackupSession.finalizeSource();
	}

	@Override
	public void finalizeSession() throws AbortedException, IOException,
			KeysDontMatchException, RemoteException
	{
		localBackupSession.finalizeSession();
	}

	@Override
	public int getNumberOfErrors() throws RemoteException
	{
		return localBackupSession.getNumberOfErrors();
	}

	@Override
	public void incrementNumberOfErrors() throws RemoteException
	{
		localBackupSession.incrementNumberOfErrors();
	}

	@Override
	public void popProgressDirectory() throws RemoteException
	{
		localBackupSession.popProgressDirectory();
	}

	/**
	 * The incremental level and logger phase pass through unchanged; any meaning for particular
	 * levels is decided by the session.
	 */
	@Override
	public void prepareForBackup(BackupSrc curSrc, int incrementalLevel,
			BackupLoggerPhases backupPhase) throws IOException, RemoteException, AbortedException
	{
		localBackupSession.prepareForBackup(curSrc, incrementalLevel, backupPhase);
	}

	@Override
	public void prepareToWriteFiles() throws IOException, AbortedException,
			RemoteException
	{
		localBackupSession.prepareToWriteFiles();
	}

	@Override
	public void pushProgressDirectory(BackupItemDirectory pushDir)
			throws RemoteException
	{
		localBackupSession.pushProgressDirectory(pushDir);
	}

	@Override
	public void setDecryptKey(PrivateKey newDecryptKey) throws RemoteException
	{
		localBackupSession.setDecryptKey(newDecryptKey);
	}

	@Override
	public void setDestinationFolderName(String destinationFolderName)
			throws IOException, RemoteException
	{
		localBackupSession.setDestinationFolderName(destinationFolderName);
	}

	@Override
	public void setEncryptKey(PublicKey newEncryptKey) throws RemoteException
	{
		localBackupSession.setEncryptKey(newEncryptKey);
	}

	@Override
	public void setProgress(RemoteBackupServerProgressIndicatorIF progress) throws RemoteException
	{
		// The remote indicator is wrapped in a local object before being handed to the session, so
		// the session works against that wrapper while calls still reach the remote side through
		// the stub.
		RemoteBackupServerProgressIndicatorWrapper progressWrapper = new RemoteBackupServerProgressIndicatorWrapper(progress);
		localBackupSession.setProgress(progressWrapper);
	}

	@Override
	public boolean shouldForceNewBaseline(BackupSrc src, BackupDest dest,
			BackupLoggerPhases loggerPhase) throws IOException, RemoteException
	{
		return localBackupSession.shouldForceNewBaseline(src, dest, loggerPhase);
	}

	@Override
	public void postProcessDirectory(FilePath directoryToPostProcess,
			ClientFileMetaData metaData) throws IOException, AbortedException,
			RemoteException
	{
		localBackupSession.postProcessDirectory(directoryToPostProcess, metaData);
	}

	/**
	 * The status returned here is what a caller later passes to backupDirectory or backupFile, so
	 * those calls are meant to follow the matching check.
	 */
	@Override
	public FileBackupStatus backupRequiredForDirectory(FilePath pathToCheck,
			ClientFileMetaData checkMD, String[] sourceDirectoryListing)
			throws IOException, RemoteException
	{
		return localBackupSession.backupRequiredForDirectory(pathToCheck, checkMD, sourceDirectoryListing);
	}

	@Override
	public FileBackupStatus backupRequiredForFile(FilePath pathToCheck,
			ClientFileMetaData checkMD) throws IOException, RemoteException
	{
		return localBackupSession.backupRequiredForFile(pathToCheck, checkMD);
	}

	@Override
	public void backupFile(FilePackage sourceFilePackage,
			FileBackupStatus status) throws IOException, AbortedException,
			RemoteException
	{
		localBackupSession.backupFile(sourceFilePackage, status);
	}

	@Override
	public void backupDirectory(FilePath sourcePath,
			String[] sourceList, ClientFileMetaData sourceMD,
			boolean isMountPoint, FileBackupStatus status) throws IOException,
			AbortedException, RemoteException
	{
		localBackupSession.backupDirectory(sourcePath, sourceList, sourceMD, isMountPoint, status);
	}

	@Override
	public void abort(AbortReason abortReason) throws RemoteException
	{
		// Abort is routed to the shared pauser, not to the session, so it reaches work the session
		// performs under that pauser.
		pauser.abort(abortReason);
	}

	@Override
	public void pause() throws RemoteException
	{
		pauser.pause();
	}

	@Override
	public void resume() throws RemoteException
	{
		pauser.resume();
	}

	@Override
	public EntityID getSecurityServerID() throws RemoteException
	{
		// Answers from the process-wide authentication client, so every session object in this
		// process reports the same server identity.
		return EntityAuthenticationClient.getEntityAuthenticationClient().getServerIdentity();
	}

	@Override
	public EntityID getMoverID()
	{
		// Also process-wide: the identity belongs to the single data mover receiver, not to this
		// session.
		return DataMoverReceiver.getDataMoverReceiver().getEntityID();
	}

	@Override
	public EntityAuthentication getEntityAuthentication() throws RemoteException
	{
		// Returns whatever the first constructor stored; null for objects created with a port.
		return ourAuthentication;
	}
	@Override
	public void setExecutingOperationSet(OperationSet executingSet)
			throws RemoteException
	{
		localBackupSession.setExecutingOperationSet(executingSet);
	}
	@Override
	public OperationSet getExecutingOperationSet() throws RemoteException
	{
		return localBackupSession.getExecutingOperationSet();
	}
	/**
	 * The version time and incremental level are forwarded together, so the session receives both
	 * in a single call.
	 */
	@Override
	public void setVersionTime(Date versionTime, int incrementalLevel) throws RemoteException, IOException
	{
		localBackupSession.setVersionTime(versionTime, incrementalLevel);
	}
	@Override
	public User getTrashCanOwner() throws RemoteException
	{
		return localBackupSession.getTrashCanOwner();
	}
	/**
	 * Forwards to the session, the same place getTrashCanOwner reads from, so a value set here is
	 * what that getter returns.
	 */
	public void setTrashCanOwner(User trashCanOwner) throws RemoteException
	{
		localBackupSession.setTrashCanOwner(trashCanOwner);
	}

}

/*
 * Declares the RMI contract through which a remote caller browses a restore tree. Each node
 * reports its name, paths, sizes, dates, type, metadata, versions and forks, and hands back its
 * children as further remote descriptors, so a client walks the tree one network call per step.
 * Every method can fail with RemoteException because each call crosses the network.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileLikeFilenameFilter;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.exceptions.ForkNotFoundException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteRestoreFileDescriptor extends Remote{

	/**
	 * The result is itself a remote descriptor, so further navigation from it is again a call to
	 * the server, not local work on a copied subtree.
	 */
	public RemoteRestoreFileDescriptor getChild(String childName) throws IOException, RemoteException;

	public RemoteRestoreFileDescriptor getChild(FilePath childPath) throws IOException, RemoteException;

	/**
	 * Returns names only; a client that needs descriptors for the children calls getChildren or
	 * getChild instead.
	 */
	public abstract String[] list() throws IOException, RemoteException;

	public abstract String[] list(FileLikeFilenameFilter filter) throws IOException, RemoteException;

	public abstract String getAbsolutePath() throws RemoteException;

	public abstract String getName() throws RemoteException;

	public abstract long lastModified() throws RemoteException;

	public abstract boolean isDirectory() throws RemoteException;

	public abstract boolean isFile() throws RemoteException;

	public abstract long length() throws RemoteException;

	public abstract long totalLength() throws RemoteException;

	public abstract boolean isMountPoint() throws RemoteException;

	public abstract FilePath getFilePath() throws RemoteException;

	public abstract FilePath getBackupPartialPath() throws RemoteException;

	public abstract ClientFileMetaData getMetaData() throws IOException, RemoteException;

	public abstract RemoteRestoreFileDescriptor[] getChildren() throws IOException, RemoteException;

	public abstract boolean exists() throws RemoteException;

	public abstract String[] listExtendedAttributes(String [] ignoreNames) throws RemoteException;

	/**
	 * FilePackage is not a remote type, so RMI returns it by serialization and its class must be
	 * serializable and loadable on the caller's side.
	 */
	public abstract FilePackage getFilePackage(boolean createMedaDate) throws RemoteException, IOException, ForkNotFoundException;

	public abstract VersionInfo[] getVersions() throws RemoteException, IOException;

	public abstract int getNumForks() throws RemoteException, IOException;

	public abstract String[] getForkNames() throws RemoteException, IOException;

	public abstract int getNumChildren() throws RemoteException, IOException;

}

/*
 * Server-side RMI adapter that exports a local RestoreFileDescriptor and forwards each remote call
 * to it, returning its answer unchanged. Any call that yields child descriptors runs them through
 * wrapChild, which exports each child as a new remote object with the same port and socket
 * factories as its parent, so every node reached from one root is served the same way. The wrapped
 * descriptor is fixed at construction and never replaced.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileLikeFilenameFilter;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.exceptions.ForkNotFoundException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

public class RemoteRestoreFileDescriptorImpl extends UnicastRemoteObject implements RemoteRestoreFileDescriptor
{
	private static final long serialVersionUID = -5886125872088639061L;
	/**
	 * The one object every call delegates to; never null once a constructor has returned, because
	 * each constructor rejects null.
	 */
	private RestoreFileDescriptor localDescriptor;
	/**
	 * Port and factories are kept only so wrapChild can export children like their parent; the
	 * first constructor leaves them at 0 and null.
	 */
	private transient int restoreFilePort;
	private transient RMIClientSocketFactory csf;
	private transient RMIServerSocketFactory ssf;
	
	public RemoteRestoreFileDescriptorImpl(RestoreFileDescriptor localDescriptor) throws RemoteException
	{
		// The superclass constructor exports this object on an anonymous port, so a
		// RemoteException here means it could not be made reachable.
		super();
		if (localDescriptor == null)
			throw new IllegalArgumentException("localDescriptor cannot be null");
		this.localDescriptor = localDescriptor;
	}
	
	public RemoteRestoreFileDescriptorImpl(RestoreFileDescriptor localDescriptor, int restoreFilePort) throws RemoteException
	{
		// Port 0 lets the system choose a free port, the same as the first constructor.
		super(restoreFilePort);
		if (localDescriptor == null)
			throw new IllegalArgumentException("localDescriptor cannot be null");
		this.localDescriptor = localDescriptor;
		this.restoreFilePort = restoreFilePort;
	}

	public RemoteRestoreFileDescriptorImpl(RestoreFileDescriptor localDescriptor, int restoreFilePort,
			RMIClientSocketFactory csf, RMIServerSocketFactory ssf)  throws RemoteException
	{
		super(restoreFilePort, csf, ssf);
		if (localDescriptor == null)
			throw new IllegalArgumentException("localDescriptor cannot be null");
		this.localDescriptor = localDescriptor;
		this.restoreFilePort = restoreFilePort;
		this.csf = csf;
		this.ssf = ssf;
	}

	/**
	 * Children of an object built by the first two constructors get null factories, meaning
	 * default sockets. A null child fails the constructor's check with IllegalArgumentException.
	 * Each call exports a fresh object, so asking twice for the same child yields two distinct
	 * remote references.
	 */
	private RemoteRestoreFileDescriptorImpl wrapChild(RestoreFileDescriptor child) throws RemoteException
	{
		return new RemoteRestoreFileDescriptorImpl(child, restoreFilePort, csf, ssf);
	}
	
	@Override
	public String getAbsolutePath() throws RemoteException
	{
		return localDescriptor.getAbsolutePath();
	}

	@Override
	public FilePath getBackupPartialPath() throws RemoteException
	{
		return localDescriptor.getBackupPartialPath();
	}

	@Override
	public RemoteRestoreFileDescriptorImpl getChild(String childName) throws IOException, RemoteException
	{
		return wrapChild(localDescriptor.getChild(childName));
	}
	
	@Override
	public RemoteRestoreFileDescriptor getChild(FilePath childPath) throws IOException, RemoteException
	{
		return wrapChild(localDescriptor.getChild(childPath));
	}

	@Override
	public RemoteRestoreFileDescriptor[] getChildren() throws IOException, RemoteException
	{
		// Children are wrapped one to one in the same order; an empty array gives an empty result,
		// and the local array must not be null since its length is read.
		RestoreFileDescriptor [] children = localDescriptor.getChildren();
		RemoteRestoreFileDescriptor [] returnChildren = new RemoteRestoreFileDescriptor[children.length];
		for (int curChildNum = 0; curChildNum < children.length; curChildNum++)
		{
			returnChildren[curChildNum] = wrapChild(children[curChildNum]);
		}
		return returnChildren;
	}

	@Override
	public FilePath getFilePath() throws RemoteException
	{
		return localDescriptor.getFilePath();
	}

	@Override
	public ClientFileMetaData getMetaData() throws IOException, RemoteException
	{
		return localDescriptor.getMetaData();
	}

	@Override
	public String getName() throws RemoteException
	{
		return localDescriptor.getName();
	}

	@Override
	public boolean isDirectory() throws RemoteException
	{
		return localDescriptor.isDirectory();
	}

	@Override
	public boolean isFile() throws RemoteException
	{
		return localDescriptor.isFile();
	}

	@Override
	public boolean exists() throws RemoteException
	{
		return localDescriptor.exists();
	}

	@Override
	public boolean isMountPoint() throws RemoteException
	{
		return localDescriptor.isMountPoint();
	}

	@Override
	public long lastModified() throws RemoteException
	{
		return localDescriptor.lastModified();
	}

	@Override
	public long length() throws RemoteException
	{
		return localDescriptor.length();
	}

	@Override
	public String[] list() throws IOException, RemoteException
	{
		return localDescriptor.list();
	}

	@Override
	public int getNumChildren() throws RemoteException, IOException
	{
		return localDescriptor.getNumChildren();
	}
	
	@Override
	public String[] list(FileLikeFilenameFilter filter) throws IOException, RemoteException
	{
		return localDescriptor.list(filter);
	}

	@Override
	public long totalLength() throws RemoteException
	{
		return localDescriptor.totalLength();
	}

	@Override
	public String[] listExtendedAttributes(String[] ignoreNames) throws RemoteException
	{
		return localDescriptor.listExtendedAttributes(ignoreNames);
	}

	@Override
	public FilePackage getFilePackage(boolean createMedaDate) throws RemoteException, IOException, ForkNotFoundException
	{
		// The package is returned exactly as the local descriptor built it; the createMedaDate
		// flag is only passed through.
		FilePackage localPackage = localDescriptor.getFilePackage(createMedaDate);
		return localPackage;
	}

	@Override
	public VersionInfo[] getVersions() throws RemoteException, IOException
	{
		return localDescriptor.getVersions();
	}

	/**
	 * Declaring only IOException still satisfies the interface, because RemoteException is a
	 * subclass of IOException.
	 */
	@Override
	public int getNumForks() throws IOException
	{
		return localDescriptor.getNumForks();
	}

	@Override
	public String[] getForkNames() throws IOException
	{
		return localDescriptor.getForkNames();
	}
}

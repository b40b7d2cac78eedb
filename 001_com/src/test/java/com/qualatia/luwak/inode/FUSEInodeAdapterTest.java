/*
 * Drives a RestoreFSVolume through FUSEInodeAdapter the way FUSE requests would. The remote
 * restore server and session are java.lang.reflect.Proxy objects that dispatch on method name. The
 * server proxy returns the session and one backup date. The session returns one BackupSrc built
 * from a temporary directory and a root descriptor for that directory's parent. Descriptors are
 * themselves proxies answering from the local file system, so the file bytes read at the end come
 * from the temp file. The names helper opens, reads and releases a directory handle for each
 * listing.
 */
package com.qualatia.luwak.inode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.executor.macosx.restorefs.RestoreFSDirHandle;
import com.qualatia.indelible.client.executor.macosx.restorefs.RestoreFSFileHandle;
import com.qualatia.indelible.client.executor.macosx.restorefs.RestoreFSHandleManager;
import com.qualatia.indelible.client.executor.macosx.restorefs.RestoreFSInode;
import com.qualatia.indelible.client.executor.macosx.restorefs.RestoreFSInodeManager;
import com.qualatia.indelible.client.executor.macosx.restorefs.RestoreFSVolume;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.RemoteRestoreFileDescriptor;
import com.qualatia.indelible.server.RemoteRestoreServer;
import com.qualatia.indelible.server.RemoteRestoreSession;
import com.qualatia.luwak.FUSEDirEntry;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.linux.LinuxClientFileMetaData;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class FUSEInodeAdapterTest
{
	/**
	 * Request context shared by every adapter call in this class.
	 */
	FUSEReqInfo req = new FUSEReqInfo(1, 0, 0, 0);

	/**
	 * Walks root, Backups.backupdb, the host and a version through the adapter as the kernel
	 * would: getattr, lookup, opendir and readdir, then reads a file of the source. The restore
	 * server answers one source with one backup date, its files from a Linux directory.
	 */
	@Test
	public void restoreVolumeListsHostVersionsAndSources() throws Exception
	{
		// Documents is created inside a fresh temp directory, so its parent, which the session
		// gives as the root, holds exactly that one child.
		Path sourceDir = Files.createDirectory(Files.createTempDirectory("restorefs").resolve("Documents"));
		// Nine bytes, matching the size checked through getattr and the text read back at the end.
		Files.write(sourceDir.resolve("note.txt"), "backed up".getBytes("UTF-8"));
		final BackupSrc source = new BackupSrc(SystemInfo.getSystemInfo().getClientFileForPath(FilePath.getFilePath(sourceDir.toString())));
		// Fixed instant from which both the version directory's name and its modification time are
		// derived.
		final Date version = new Date(1700000000000L);
		// Only getSources and getRootForSource are answered; every other session method returns
		// null.
		final RemoteRestoreSession session = (RemoteRestoreSession)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[]{RemoteRestoreSession.class}, (proxy, method, args) -> method.getName().equals("getSources") ? new BackupSrc[]{source}
				: method.getName().equals("getRootForSource") ? descriptor(sourceDir.getParent()) : null);
		// Hands back the session above for startRestoreSession and the single date for
		// getRootDates; any other call yields null.
		RemoteRestoreServer server = (RemoteRestoreServer)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[]{RemoteRestoreServer.class}, (proxy, method, args) -> method.getName().equals("startRestoreSession") ? session
				: method.getName().equals("getRootDates") ? new Date[]{version} : null);
		FUSEInodeAdapter<RestoreFSInode, RestoreFSInodeManager, RestoreFSFileHandle, RestoreFSDirHandle, RestoreFSHandleManager> adapter =
			new FUSEInodeAdapter<RestoreFSInode, RestoreFSInodeManager, RestoreFSFileHandle, RestoreFSDirHandle, RestoreFSHandleManager>(new RestoreFSVolume(server));

		// Inode number 1 is taken as the volume root and must report a directory.
		assertTrue(adapter.getattr(req, 1).isDirectory());
		assertEquals(Arrays.asList(".", "..", "Backups.backupdb"), names(adapter, 1));
		long backupDB = adapter.lookup(req, 1, "Backups.backupdb").getInodeNum();
		String hostName = SystemInfo.getSystemInfo().getSystemName();
		assertEquals(Arrays.asList(".", "..", hostName), names(adapter, backupDB));
		long host = adapter.lookup(req, backupDB, hostName).getInodeNum();
		// Formatted in the JVM's default time zone, so the expected name follows the zone the test
		// runs in.
		String versionName = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(version);
		assertEquals(Arrays.asList(".", "..", versionName), names(adapter, host));
		long versionNode = adapter.lookup(req, host, versionName).getInodeNum();
		// The version directory's mtime is the backup date in whole seconds: 1700000000000 ms /
		// 1000 = 1700000000.
		assertEquals(version.getTime() / 1000, adapter.getattr(req, versionNode).getMTime().getSeconds());
		assertEquals(Arrays.asList(".", "..", "Documents"), names(adapter, versionNode));
		long sourceNode = adapter.lookup(req, versionNode, "Documents").getInodeNum();
		// Unlike the levels above, the source directory's listing has no "." or ".." entries, so
		// its only name is note.txt.
		assertEquals(Arrays.asList("note.txt"), names(adapter, sourceNode));
		long file = adapter.lookup(req, sourceNode, "note.txt").getInodeNum();
		assertEquals(9, adapter.getattr(req, file).getSize());
		// Opened with flags 0; the returned handle must be passed to read and then release.
		long handle = adapter.open(req, file, 0);
		// Asking for 4096 bytes from offset 0 returns only the 9 stored bytes.
		assertEquals("backed up", new String(adapter.read(req, file, handle, 0, 4096), "UTF-8"));
		adapter.release(req, file, handle);
	}

	/**
	 * Builds a descriptor proxy for a local path: children come from recursive calls, getMetaData
	 * reads the path's Linux metadata, getFilePackage wraps the matching ClientFile, and anything
	 * else returns null.
	 */
	private RemoteRestoreFileDescriptor descriptor(Path path)
	{
		return (RemoteRestoreFileDescriptor)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RemoteRestoreFileDescriptor.class},
			(proxy, method, args) -> {
				// Looked up on every call, even for methods that do not use it.
				ClientFile file = SystemInfo.getSystemInfo().getClientFileForPath(FilePath.getFilePath(path.toString()));
				switch (method.getName())
				{
				case "getName": return path.getFileName().toString();
				case "getMetaData": return LinuxClientFileMetaData.readMetaData(path);
				case "getChild": return descriptor(path.resolve((String)args[0]));
				// Children come back in whatever order Files.list yields them.
				case "getChildren": return Files.list(path).map(this::descriptor).toArray(RemoteRestoreFileDescriptor[]::new);
				case "getFilePackage": return FilePackage.getFilePackage(file.getFilePath(), file);
				default: return null;
				}
			});
	}

	/**
	 * Collects entry names from a single readdir from offset 0 with size 4096, which covers the
	 * short listings here, and releases the directory handle afterwards.
	 */
	private List<String> names(FUSEInodeAdapter<?, ?, ?, ?, ?> adapter, long node) throws Exception
	{
		long handle = adapter.opendir(req, node, 0);
		List<String> names = new ArrayList<String>();
		for (FUSEDirEntry entry : adapter.readdir(req, node, handle, 0, 4096, 0, 0).getEntries())
			names.add(entry.getName());
		adapter.releasedir(req, node, handle);
		return names;
	}
}

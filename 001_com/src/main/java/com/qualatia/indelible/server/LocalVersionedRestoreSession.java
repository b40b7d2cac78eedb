/*
 * Finds version directories for a restore by calling methods on the local file-system server's
 * volume format through reflection. The class name depends on the operating system type: a
 * Windows-specific class on Windows, and the generic versioned format everywhere else. The restore
 * server must be a LocalFSBackupServer.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;

import java.io.IOException;
import java.lang.reflect.Method;

public class LocalVersionedRestoreSession extends LocalRestoreSession
    implements VersionedBackupRestoreSessionIF
{

    public LocalVersionedRestoreSession(RestoreServer server, BackupDest restoreSource, LoggerGroup<RestoreLoggerPhases> loggerGroup)
    {
        super(server, restoreSource, loggerGroup);
    }

    public ClientFile getClosestVersionDirForDirectory(ClientFile currentDirectory) throws IOException
    {
        // This cast sits outside the try block, so a wrong server type surfaces as
        // ClassCastException, not IOException.
        LocalFSBackupServer backupServer = (LocalFSBackupServer)restoreServer;
        String strClassPath = null;
        switch(SystemInfo.getSystemInfo().getOSType())
        {
        case kWindows:
            strClassPath = "com.qualatia.indelible.server.windows.WindowsVersionedLocalFSBackupFormat";
            break;
        default:
            strClassPath = "com.qualatia.indelible.server.VersionedLocalFSBackupFormat";
        }
        try {
            // The parameter types must match the target's declaration exactly, session first and
            // then directory. getDeclaredMethod neither finds inherited methods nor widens
            // parameter types.
            Class [] paramVersionsDir = new Class[2];
            paramVersionsDir[0] = LocalVersionedRestoreSession.class;
            paramVersionsDir[1] = ClientFile.class;
            Class<?> cls = Class.forName(strClassPath);
            // volumeFormat must be an instance of the chosen class, or invoke throws and the
            // caller receives an IOException.
            Object obj = backupServer.volumeFormat;
            Method method = cls.getDeclaredMethod("getClosestVersionDirForDirectory", paramVersionsDir);
            // Any failure in loading the class, finding the method, or running the invoked method
            // is reported as one IOException with a fixed message.
            return (ClientFile) method.invoke(obj, this, currentDirectory);
        } catch (Exception e)
        {
            throw new IOException("Could not call getVersionsDirForDirectory frome VersionedLocalFSBackupFormat.");
        }
    }
    
    public ClientFile getVersionsDirForDirectory(ClientFile currentDirectory) throws IOException
    {
        LocalFSBackupServer backupServer = (LocalFSBackupServer)restoreServer;
        String strClassPath = null;
	switch(SystemInfo.getSystemInfo().getOSType())
	{
	case kWindows:
	    strClassPath = "com.qualatia.indelible.server.windows.WindowsVersionedLocalFSBackupFormat";
	    break;
	default:
	    strClassPath = "com.qualatia.indelible.server.VersionedLocalFSBackupFormat";
	}
	try {
            // Same lookup as above, but for a one-parameter signature that takes only the
            // directory and not the session.
            Class [] paramVersionsDir = new Class[1];
            paramVersionsDir[0] = ClientFile.class;
            Class<?> cls = Class.forName(strClassPath);
            Object obj = backupServer.volumeFormat;
            Method method = cls.getDeclaredMethod("getVersionsDirForDirectory", paramVersionsDir);
            return (ClientFile) method.invoke(obj, currentDirectory);
	} catch (Exception e)
	{
	    throw new IOException("Could not call getVersionsDirForDirectory frome VersionedLocalFSBackupFormat.");
	}
    }
}

/*
 * Rebuilds a BackupSrc from parsed XML. The constructor maps each field name written by
 * BackupSrcSerializeHandler to a child parse handler. After parsing, getValue reads those
 * handlers' results and builds the object. A volume name together with a volume root gives a
 * volume-level source, and a path, when present, is resolved under that root to a client file and
 * replaces it.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.windows.WindowsUser;
import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLToObjectHandler;
import com.qualatia.util.xmlserial.parsehandlers.FilePathParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.StringParseHandler;

import java.io.IOException;

import org.apache.log4j.Logger;

public class BackupSrcParseHandler extends XMLToObjectHandler<BackupSrc>
{
	StringParseHandler volumeNameHandler = new StringParseHandler();
	FilePathParseHandler volumeRootHandler = new FilePathParseHandler();
	StringParseHandler pathHandler = new StringParseHandler();
	StringParseHandler fileListNameHandler = new StringParseHandler();
	LongParseHandler lastBackupHandler = new LongParseHandler();
	StringParseHandler backupSetUserHandler = new StringParseHandler();
	
	public BackupSrcParseHandler()
	{
		// The element names come from BackupSrcSerializeHandler's constants, so renaming a field
		// there changes what this handler recognises as well as what the serializer writes.
		XMLFieldParseInfo [] fieldMappings = new XMLFieldParseInfo[]{
				new XMLFieldParseInfo(BackupSrcSerializeHandler.kVolumeNameFieldName, volumeNameHandler, false),
				new XMLFieldParseInfo(BackupSrcSerializeHandler.kVolumeRootFieldName, volumeRootHandler, false),
				new XMLFieldParseInfo(BackupSrcSerializeHandler.kPathFieldName, pathHandler, false),
				new XMLFieldParseInfo(BackupSrcSerializeHandler.kFileListNameFieldName, fileListNameHandler, false),
				new XMLFieldParseInfo(BackupSrcSerializeHandler.kLastBackupFieldName, lastBackupHandler, false),
				new XMLFieldParseInfo(BackupSrcSerializeHandler.kBackupSetUserFieldName, backupSetUserHandler, false)
				};
		setMappings(fieldMappings);
	}
	@Override
	public BackupSrc getObject()
	{
		return getValue();
	}
	/**
	 * Meant to be called after parsing. Example: volume name "Data", root /Vol/Data and path
	 * docs/a give the child /Vol/Data/docs/a, which becomes a file-level source. With neither a
	 * volume pair nor a path, the result is null.
	 */
	public BackupSrc getValue()
	{
		BackupSrc returnObject = null;
		String volumeName = volumeNameHandler.getObject();
		FilePath volumeRoot = volumeRootHandler.getObject();
		// The owner is built from the BackupSetUser text every time, whether or not the field was
		// present.
		User owner = new WindowsUser(backupSetUserHandler.getObject());
		if (volumeName != null && volumeRoot != null)
			returnObject = new BackupSrc(volumeRoot, owner);
		String path = pathHandler.getObject();
		if (path != null)
		{
			try {
				FilePath pathPath = FilePath.getFilePath(path);
				// The stored path is relative, so it is joined onto the volume root to get the
				// full source path.
				FilePath sourcePath = volumeRoot.getChild(pathPath);
				ClientFile sourceFile = SystemInfo.getSystemInfo().getClientFileForPath(sourcePath);
				returnObject = new BackupSrc(sourceFile, owner);
			} catch (IOException e) {
				// After logging, the method returns the volume-level source built above, or null
				// if none was built.
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		return returnObject;
	}
	
}

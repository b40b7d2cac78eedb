/*
 * Writes a BackupSrc as one XML element whose children are the source's properties, under the name
 * constants that BackupSrcParseHandler reads back. serializeObject collects a FieldEntry only for
 * each property that is present and checks the pauser. It then writes the start element, passes
 * the entries to the base class's serializeFields and closes the element. The static mappings tell
 * the base class which value serializer handles each name, so an absent property produces no child
 * at all rather than an empty one.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.FileList;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.FieldEntry;
import com.qualatia.util.xmlserial.ObjectToXMLSerializer;
import com.qualatia.util.xmlserial.XMLObjectSerializeInfo;
import com.qualatia.util.xmlserial.serializers.FilePathSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;
import com.qualatia.util.xmlserial.serializers.StringSerializeHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class BackupSrcSerializeHandler extends ObjectToXMLSerializer<BackupSrc>
{
	/**
	 * These names are the XML element names, shared with the parse handler, so changing one
	 * changes the stored format on both sides.
	 */
	public static final String kVolumeNameFieldName = "volumeName"; 
	public static final String kVolumeRootFieldName = "volumeRoot"; 
	public static final String kPathFieldName = "path";
	public static final String kFileListNameFieldName = "fileListName";
	public static final String kLastBackupFieldName = "lastBackup";
	public static final String kBackupSetUserFieldName = "BackupSetUser";
	
    /**
     * One shared, empty attribute set, so every element is written without attributes.
     */
    private static final AttributesImpl attrs = new AttributesImpl();
    /**
     * Each element name is paired with the serializer for its value type: strings, a FilePath for
     * the volume root and a long for the last backup time.
     */
    private static XMLObjectSerializeInfo [] fieldMappings = 
    {
    	new XMLObjectSerializeInfo(kVolumeNameFieldName, new StringSerializeHandler()),
    	new XMLObjectSerializeInfo(kVolumeRootFieldName, new FilePathSerializeHandler()),
    	new XMLObjectSerializeInfo(kPathFieldName, new StringSerializeHandler()),
    	new XMLObjectSerializeInfo(kFileListNameFieldName, new StringSerializeHandler()),
    	new XMLObjectSerializeInfo(kLastBackupFieldName, new LongSerializeHandler()),
    	new XMLObjectSerializeInfo(kBackupSetUserFieldName, new StringSerializeHandler()),
    	};
    
	public BackupSrcSerializeHandler()
	{
		super(fieldMappings);
	}

	@Override
	public void serializeObject(String fieldName, ContentHandler xmlHandler,
			BackupSrc sourceToSerialize, PauserControlleeIF pauser)
			throws SAXException, AbortedException, IOException 
	{
		Volume sourceVolume = sourceToSerialize.getVolume();
		String volumeName = null;
		FilePath volumeRoot = null;
		ArrayList<FieldEntry>fieldEntriesList = new ArrayList<FieldEntry>();
		
		// Name and root are written only as a pair, which is also what the parse side needs to
		// build a volume-level source.
		if (sourceVolume != null)
		{
			volumeName = sourceVolume.getVolumeName();
			fieldEntriesList.add(new FieldEntry(kVolumeNameFieldName, volumeName));
			volumeRoot = sourceVolume.getRoot().getFilePath(); 
			fieldEntriesList.add(new FieldEntry(kVolumeRootFieldName, volumeRoot));
		}
		String path = sourceToSerialize.getPath();
		if (path != null)
			fieldEntriesList.add(new FieldEntry(kPathFieldName, path));
		FileList fileList = sourceToSerialize.getFileList();
		if (fileList != null)
		{
			String fileListName = fileList.getName();
			// Only the list's name is stored, not its contents.
			fieldEntriesList.add(new FieldEntry(kFileListNameFieldName, fileListName));
		
		}
		Date lastBackupDate = sourceToSerialize.getLastBackupDate();
		if (lastBackupDate != null)
			fieldEntriesList.add(new FieldEntry(kLastBackupFieldName, new Long(lastBackupDate.getTime())));
		
		User owner = sourceToSerialize.getBackupSetUser();
		if (owner != null)
		{
			// Only the user name is written; the parse side rebuilds the owner as a WindowsUser
			// from it.
			String szUser = owner.getUserName();
			fieldEntriesList.add(new FieldEntry(kBackupSetUserFieldName, szUser));
			
		}
		// The check runs before startElement, so an abort raised here comes before any part of the
		// element is written.
		if (pauser != null)
		    pauser.checkPauseAndAbort();
		xmlHandler.startElement("", "", fieldName, attrs);
		// The array is sized to the entries actually collected, which can be anywhere from zero to
		// six.
		FieldEntry [] fieldEntries = new FieldEntry[fieldEntriesList.size()];
		fieldEntries = fieldEntriesList.toArray(fieldEntries);
		serializeFields(xmlHandler, fieldEntries, pauser);
		xmlHandler.endElement("", "", fieldName);

	}

}

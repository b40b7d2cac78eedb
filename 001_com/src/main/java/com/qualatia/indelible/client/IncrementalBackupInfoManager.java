/*
 * Keeps, for each volume or directory, the time of the last completed backup at each incremental
 * level, holding the records in memory and saving them to an XML file. The first call to
 * getManager picks a platform subclass by OS name and builds it by reflection, and later calls
 * return that same instance. Subclasses decide how one record maps to and from an XML element. The
 * constructor loads the file through readFromElement and updateInfo, each backupCompleted merges a
 * record and then rewrites the whole file, and backupTimes reads only the in-memory map.
 */
package com.qualatia.indelible.client;

import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.XMLUtils;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class IncrementalBackupInfoManager
{
	/**
	 * Keys are Volume or ClientFile objects, looked up by their equals and hashCode, and each
	 * value is the ordered set of records for that key.
	 */
	Hashtable<Object, TreeSet<IncrementalBackupInfo>>info;
	File infoFile;
    static IncrementalBackupInfoManager manager = null;
    public static final String storageDirPropertyName="com.qualatia.indelible.client.IncrementalBackupInfoStorageDirName";

	/**
	 * The properties matter only when the instance is first built, and later calls ignore them. If
	 * the OS is not matched or construction fails, the failure is logged and InternalError is
	 * thrown, and because manager stays null the next call tries again.
	 */
	public static IncrementalBackupInfoManager getManager(Properties initProperties)
	{
		Logger logger = Logger.getLogger(IncrementalBackupInfoManager.class);
        if (manager == null)
        {
        	Class managerClass = null;
        	String className = null;
        	String osName = System.getProperty("os.name");
        	if (osName.equals("Mac OS X"))
        		className = "com.qualatia.indelible.client.macos.macosx.MacOSXIncrementalBackupInfoManager";
            if (osName.startsWith("Windows"))
            	className = "com.qualatia.indelible.client.windows.WindowsIncrementalBackupInfoManager";
            if (osName.startsWith("Linux"))
            	className = "com.qualatia.indelible.client.linux.LinuxIncrementalBackupInfoManager";
            if (className != null)
            {
            	try
            	{
            		managerClass = Class.forName(className);
		            Class [] constructorArgClasses = {Properties.class};
		            // The chosen subclass must declare a public constructor that takes a single
		            // Properties argument.
		            Constructor managerConstructor = managerClass.getConstructor(constructorArgClasses);
		            Object [] constructorArgs = {initProperties};
		            manager = (IncrementalBackupInfoManager)managerConstructor.newInstance(constructorArgs);
            	} catch (Exception e)
            	{
            		logger.error(new ErrorLogMessage("Could not create IncrementalBackupInfoManager"), e);
            	}
            }
		}
        if (manager == null)
        	throw new InternalError("IncrementalBackupInfoManager not created");
        return manager;
	}

	public IncrementalBackupInfoManager(Properties initProperties) throws FileNotFoundException, SAXException, IOException
	{
	   	 // The storage-directory property must be set, since new File with a null name throws
	   	 // NullPointerException.
	   	 String infoDirName = initProperties.getProperty(storageDirPropertyName);
		 
		 File infoDir = new File(infoDirName);
		 
		 infoFile = new File(infoDir, "incremental-info");
		 info = new Hashtable<Object, TreeSet<IncrementalBackupInfo>>();
		 // With no file present the manager starts with an empty map. Elements for which
		 // readFromElement returns null are skipped.
		 if (infoFile.exists())
		 {
			 FileInputStream infoFI = new FileInputStream(infoFile);
			 Document infoDoc = XMLUtils.getDocument(infoFI);
			 infoFI.close();
			 Element root = infoDoc.getDocumentElement();
			 // getElementsByTagName searches all descendants, so "info" elements at any depth are
			 // loaded, whatever the root is named.
			 NodeList nodes = root.getElementsByTagName("info");
			 for (int curInfoNodeNum = 0; curInfoNodeNum < nodes.getLength(); curInfoNodeNum++)
			 {
				 Element curElement = (Element)nodes.item(curInfoNodeNum);
				 IncrementalBackupInfo info = readFromElement(curElement);
				 if (info != null)
					 updateInfo(info);
			 }
		 }
	}
	
	/**
	 * Each completion rewrites the file with every record held, not just the new one.
	 */
	public void backupCompleted(Volume volume, int level, Date timeCompleted) throws IOException
	{
		IncrementalBackupInfo newInfo = new IncrementalBackupInfo(volume, level, timeCompleted);
		updateInfo(newInfo);
		writeInfo();
	}
	
	public void backupCompleted(ClientFile directory, int level, Date timeCompleted) throws IOException
	{
		IncrementalBackupInfo newInfo = new IncrementalBackupInfo(directory, level, timeCompleted);
		updateInfo(newInfo);
		writeInfo();
	}
	
	public Date [] backupTimes(Volume volume)
	{
		TreeSet<IncrementalBackupInfo> volumeValues = info.get(volume);
		if (volumeValues == null)
			return null;
		// The array length is one more than the level of the set's last element, and each record
		// fills the slot at its own level. For example, records at levels 0 and 2, with level 2
		// last, give three slots, and slot 1 stays null.
		int lastLevel = volumeValues.last().getLevel();
		Date[] returnDates = new Date[lastLevel + 1];
		Iterator<IncrementalBackupInfo> valuesIterator = volumeValues.iterator();
		while (valuesIterator.hasNext())
		{
			IncrementalBackupInfo curInfo = valuesIterator.next();
			returnDates[curInfo.getLevel()] = curInfo.getLastBackupTime();
		}
		return returnDates;
	}
	
	public Date [] backupTimes(ClientFile directory)
	{
		// Returns null when no backup has been recorded for this directory.
		TreeSet<IncrementalBackupInfo> directoryValues = info.get(directory);
		if (directoryValues == null)
			return null;
		int lastLevel = directoryValues.last().getLevel();
		Date[] returnDates = new Date[lastLevel + 1];
		Iterator<IncrementalBackupInfo> valuesIterator = directoryValues.iterator();
		while (valuesIterator.hasNext())
		{
			IncrementalBackupInfo curInfo = valuesIterator.next();
			returnDates[curInfo.getLevel()] = curInfo.getLastBackupTime();
		}
		return returnDates;
	}
	
	/**
	 * Root element name used when writing.
	 */
	static final String kInfoNodeName="incrementalInfo";
	
	protected abstract void appendToElement(Document doc, Element element, IncrementalBackupInfo info);

	/**
	 * A null result makes the constructor skip the element.
	 */
	protected abstract IncrementalBackupInfo readFromElement(Element element);
	
	private void updateInfo(IncrementalBackupInfo newInfo) throws IOException 
	{
		TreeSet<IncrementalBackupInfo> infoList= null;
		Volume infoVolume = newInfo.getVolume();
		ClientFile infoDirectory = newInfo.getDirectory();
		// When a record has both a volume and a directory, the directory's set wins, and a new set
		// is stored under both keys.
		if (infoVolume != null)
			infoList = info.get(infoVolume);
		if (infoDirectory != null)
			infoList = info.get(infoDirectory);
		if (infoList == null)
		{
			infoList = new TreeSet<IncrementalBackupInfo>(new IncrementalBackupInfoComparator());
			if (infoVolume != null)
				info.put(infoVolume, infoList);
			if (infoDirectory != null)
				info.put(infoDirectory, infoList);
		}
		// TreeSet.add leaves an element the comparator treats as equal in place, so the old record
		// is removed first to let the newer time replace it.
		if (infoList.contains(newInfo))
			infoList.remove(newInfo);	// Remove it if it already exists so we replace the old entry
		infoList.add(newInfo);
	}

	private void writeInfo() throws IOException
	{
		Document outputDoc = new DocumentImpl();
		Element root = outputDoc.createElement(kInfoNodeName);
		outputDoc.appendChild(root);
		
		Iterator<TreeSet<IncrementalBackupInfo>> infoIterator = info.values().iterator();
		while (infoIterator.hasNext())
		{
			TreeSet<IncrementalBackupInfo> levelSet = infoIterator.next();
			Iterator<IncrementalBackupInfo> levelIterator = levelSet.iterator();
			while (levelIterator.hasNext())
			{
				IncrementalBackupInfo info = levelIterator.next();
				Element infoElement = outputDoc.createElement("info");
				root.appendChild(infoElement);
				appendToElement(outputDoc, infoElement, info);
			}
		}
		// Writing runs with raised rights, and the finally block restores user rights even if
		// serialization throws.
		SystemInfo.getSystemInfo().getSecurityManager().runAsSystemAdmin();
		try
		{
			XMLUtils.serializeToFile(outputDoc, infoFile);
		}
		finally
		{
			SystemInfo.getSystemInfo().getSecurityManager().runAsUser();
		}
	}	
	
	/**
	 * Merges records from infoFile into the current map through updateInfo, so records equal under
	 * the comparator replace those already held.
	 */
	private void readInfo() throws FileNotFoundException, SAXException, IOException
	{
		Document doc = XMLUtils.getDocument(new FileInputStream(infoFile));
		NodeList nodes = doc.getDocumentElement().getElementsByTagName("info");
		for (int curNodeNum = 0; curNodeNum < nodes.getLength(); curNodeNum++)
		{
			Element curElement = (Element) nodes.item(curNodeNum);
			IncrementalBackupInfo newInfo = readFromElement(curElement);
			updateInfo(newInfo);
		}
	}
}

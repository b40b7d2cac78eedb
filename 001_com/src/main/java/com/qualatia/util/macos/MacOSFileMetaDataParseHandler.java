/*
 * Parses XML elements into Mac OS file metadata: each named element is routed to its own typed
 * sub-handler, and fillInMD later copies the parsed values into a target object. The constructor
 * creates the sub-handlers before it calls setupMappings, which depends on them, then passes the
 * mappings to setMappings as an array. Subclasses supply getValue, which getObject returns.
 */
package com.qualatia.util.macos;

import com.qualatia.util.macos.macosx.MacOSXDate;
import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLToObjectHandler;
import com.qualatia.util.xmlserial.parsehandlers.ByteArrayParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;

import java.util.ArrayList;

public abstract class MacOSFileMetaDataParseHandler extends XMLToObjectHandler<MacOSFileMetaData>
{
	private LongParseHandler 		dataLengthParseHandler;
    private LongParseHandler 		resourceLengthParseHandler;
    private IntegerParseHandler 	typeParseHandler;
    private IntegerParseHandler 	creatorParseHandler;
    private IntegerParseHandler 	scriptParseHandler;  
    private IntegerParseHandler 	finderFlagsParseHandler;
    private LongParseHandler 		createTimeParseHandler;
    private LongParseHandler 		modifyTimeParseHandler;
    private LongParseHandler 		changeTimeParseHandler;
    private LongParseHandler 		accessTimeParseHandler;
    private LongParseHandler 		backupTimeParseHandler;
    private ByteArrayParseHandler 	finderInfoParseHandler;
    
    public MacOSFileMetaDataParseHandler()
	{
        dataLengthParseHandler = new LongParseHandler();
        resourceLengthParseHandler = new LongParseHandler();
        typeParseHandler = new IntegerParseHandler();
        creatorParseHandler = new IntegerParseHandler();
        scriptParseHandler = new IntegerParseHandler();
        finderFlagsParseHandler = new IntegerParseHandler();
        createTimeParseHandler = new LongParseHandler();
        modifyTimeParseHandler = new LongParseHandler();
        changeTimeParseHandler = new LongParseHandler();
        accessTimeParseHandler = new LongParseHandler();
        backupTimeParseHandler = new LongParseHandler();
        finderInfoParseHandler = new ByteArrayParseHandler();
        
        ArrayList<XMLFieldParseInfo> mappingList = setupMappings();
        
        XMLFieldParseInfo [] mappings = new XMLFieldParseInfo[mappingList.size()];
        mappings = mappingList.toArray(mappings);
        
        
		setMappings(mappings);
	}

    /**
     * This is called from the constructor, so an override runs before the subclass's own field
     * initializers and must not rely on them; an override can extend the list returned by
     * super.setupMappings(). The element name resourceLength feeds rsrcLength.
     */
    protected ArrayList<XMLFieldParseInfo> setupMappings()
    {
    	ArrayList<XMLFieldParseInfo> mappingList = new ArrayList<XMLFieldParseInfo>();
        mappingList.add(new XMLFieldParseInfo("dataLength", dataLengthParseHandler, false));
        mappingList.add(new XMLFieldParseInfo("resourceLength", resourceLengthParseHandler, false));
        mappingList.add(new XMLFieldParseInfo("type", typeParseHandler, false));
        mappingList.add(new XMLFieldParseInfo("creator", creatorParseHandler, false));
        mappingList.add(new XMLFieldParseInfo("script", scriptParseHandler, false));
        mappingList.add(new XMLFieldParseInfo("finderFlags", finderFlagsParseHandler, false));
        mappingList.add(new XMLFieldParseInfo("createTime", createTimeParseHandler, false));
        mappingList.add(new XMLFieldParseInfo("modifyTime", modifyTimeParseHandler, false));
        mappingList.add(new XMLFieldParseInfo("changeTime", changeTimeParseHandler, false));
        mappingList.add(new XMLFieldParseInfo("accessTime", accessTimeParseHandler, false));
        mappingList.add(new XMLFieldParseInfo("backupTime", backupTimeParseHandler, false));
        mappingList.add(new XMLFieldParseInfo("finderInfo", finderInfoParseHandler, false));
		return mappingList;
    }
    
	@Override
	public MacOSFileMetaData getObject() {
		return getValue();
	}

	public abstract MacOSFileMetaData getValue();

	public void fillInMD(MacOSFileMetaData metaDataToFillIn)
	{
		// Values are assigned straight to the fields, so no changed flag is raised on the target.
		metaDataToFillIn.dataLength = dataLengthParseHandler.getValue();
		metaDataToFillIn.rsrcLength = resourceLengthParseHandler.getValue();
		metaDataToFillIn.type = typeParseHandler.getValue();
		metaDataToFillIn.creator = creatorParseHandler.getValue();
		metaDataToFillIn.script = scriptParseHandler.getValue();
		// Narrowing to short keeps only the low 16 bits; e.g. a parsed 65535 becomes (short) -1,
		// the same bits as flags 0xFFFF.
		metaDataToFillIn.finderFlags = (short) finderFlagsParseHandler.getValue();

		// Every date is wrapped, so the target never receives a null date from here.
		metaDataToFillIn.createTime = new MacOSXDate(createTimeParseHandler.getValue());
		metaDataToFillIn.modifyTime = new MacOSXDate(modifyTimeParseHandler.getValue());
		metaDataToFillIn.changeTime = new MacOSXDate(changeTimeParseHandler.getValue());
		metaDataToFillIn.accessTime = new MacOSXDate(accessTimeParseHandler.getValue());
		metaDataToFillIn.backupTime = new MacOSXDate(backupTimeParseHandler.getValue());

		// The Finder info is applied last through setFinderInfo, so when the parsed bytes differ
		// from the target's, type, creator, finderFlags and extendedFinderFlags are re-derived
		// from them and override the values set above. It is the only source of
		// extendedFinderFlags, and the array must hold at least 32 bytes.
		byte [] finderInfo = finderInfoParseHandler.getObject();
		if (finderInfo != null)
			metaDataToFillIn.setFinderInfo(finderInfo);
	}
}

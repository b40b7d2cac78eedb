/*
 * Rebuilds a CompareResult from XML. The constructor registers three field mappings: compareStatus
 * as an integer, and the two metadata fields with parsers from the platform's metadata parser
 * class. getObject then combines what those sub-handlers parsed.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLObjectParseHandler;
import com.qualatia.util.xmlserial.XMLToObjectHandler;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;

import java.util.ArrayList;

public class CompareResultParseHandler extends XMLToObjectHandler<CompareResult> {

	private IntegerParseHandler changeStatusParseHandler = new IntegerParseHandler();
	private XMLObjectParseHandler<? extends ClientFileMetaData> primaryMetaDataParseHandler, secondaryMetaDataParseHandler;
	/**
	 * Creates two separate parser instances, so the primary and secondary values are held apart.
	 * Any Throwable during creation becomes InternalError.
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList<XMLFieldParseInfo> setupMappings()
    {
		ArrayList<XMLFieldParseInfo> mappingList = new ArrayList<XMLFieldParseInfo>();
		try {
			primaryMetaDataParseHandler = (XMLObjectParseHandler<? extends ClientFileMetaData>) SystemInfo.getSystemInfo().getMetaDataParserClass().newInstance();
			secondaryMetaDataParseHandler = (XMLObjectParseHandler<? extends ClientFileMetaData>) SystemInfo.getSystemInfo().getMetaDataParserClass().newInstance();
		} catch (Throwable e) 
		{
			throw new InternalError("Cannot create parse handler");
		}
		
		mappingList.add(new XMLFieldParseInfo("compareStatus", changeStatusParseHandler, false));
		mappingList.add(new XMLFieldParseInfo("primaryFieldMetaData", primaryMetaDataParseHandler, false));
		mappingList.add(new XMLFieldParseInfo("secondaryFieldMetaData", secondaryMetaDataParseHandler, false));
		
		return mappingList;
    }
	
	public CompareResultParseHandler()
	{
		// setupMappings must run before getObject, since it creates the metadata handlers that
		// getObject reads.
		setMappings(setupMappings().toArray(new XMLFieldParseInfo[0]));
	}
	@Override
	public CompareResult getObject() 
	{
		// A status number with no matching constant yields a null status in the result.
		CompareResult.ChangeStatus changeStatus = CompareResult.ChangeStatus.fromValue(changeStatusParseHandler.getObject());
		ClientFileMetaData primaryMetaData = primaryMetaDataParseHandler.getObject();
		ClientFileMetaData secondaryMetaData = secondaryMetaDataParseHandler.getObject();
		
		return new CompareResult(changeStatus, primaryMetaData, secondaryMetaData);
	}

}

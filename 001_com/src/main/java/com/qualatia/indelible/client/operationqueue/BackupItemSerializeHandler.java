/*
 * Writes a LocalBackupItem as SAX events. The output is one element, named by the caller's tag,
 * holding the item's fixed fields and then a properties element with one child per registered
 * property. The fixed fields are gathered as FieldEntry pairs and handed to the inherited
 * serializeFields. Each property value goes to its own handler, built from the PropertyInfo array
 * given at construction. That array fixes which properties are written and in what order.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.objectcache.CachableObjectHandle;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.FieldEntry;
import com.qualatia.util.xmlserial.ObjectToXMLSerializer;
import com.qualatia.util.xmlserial.XMLObjectSerializeHandler;
import com.qualatia.util.xmlserial.XMLObjectSerializeInfo;
import com.qualatia.util.xmlserial.serializers.EncodedStringSerializeHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class BackupItemSerializeHandler extends ObjectToXMLSerializer<LocalBackupItem>
{
	
    public static final String kIDFieldName = "id";
    public static final String kNameFieldName = "name";
    public static final String kParentFieldName = "parent";
    public static final String kOperationFieldName = "operation";
    public static final String kRootNumFieldName = "rootNum";
    public static final String kPropertiesFieldName = "properties";
    
    /**
     * Pairs each fixed field name with the handler for its value type; these names must match the
     * ones used to build FieldEntry lists in serializeItemFields.
     */
    private static XMLObjectSerializeInfo mappings[] = 
        {
            new XMLObjectSerializeInfo(kIDFieldName, new LongSerializeHandler()),
            new XMLObjectSerializeInfo(kNameFieldName, new EncodedStringSerializeHandler()),
            new XMLObjectSerializeInfo(kParentFieldName, new LongSerializeHandler()),
            new XMLObjectSerializeInfo(kOperationFieldName, new IntegerSerializeHandler()),
            new XMLObjectSerializeInfo(kRootNumFieldName, new IntegerSerializeHandler())
        };
    
    /**
     * Maps a property name to the handler instance that writes its value; filled once in the
     * constructor.
     */
    private Hashtable<String, XMLObjectSerializeHandler<?>> propertySerializers;
    /**
     * Property names in PropertyInfo array order, which is also the order they are written in.
     */
    private String definedPropertyNames[];
	public BackupItemSerializeHandler(PropertyInfo [] propertyInfo)
	{
		super(mappings);
		definedPropertyNames = new String [propertyInfo.length];
		propertySerializers = new Hashtable<String, XMLObjectSerializeHandler<?>>();
		for (int curPropertyInfoNum = 0; curPropertyInfoNum < propertyInfo.length; curPropertyInfoNum ++)
		{
		    String curPropertyName = propertyInfo[curPropertyInfoNum].getPropertyName();
		    definedPropertyNames[curPropertyInfoNum] = curPropertyName;
		    @SuppressWarnings("rawtypes")
            XMLObjectSerializeHandler curSerializer;
			// Each serializer class is created through its public no-argument constructor; any
			// reflection failure becomes an InternalError naming the property.
			try {
				curSerializer = (XMLObjectSerializeHandler) propertyInfo[curPropertyInfoNum].getXmlSerializerClass().getConstructor().newInstance();
			} catch (Exception e) {
				throw new InternalError("Couldn't create parse handler for "+curPropertyName);
			}
		    // A repeated property name replaces the earlier serializer here, while both copies
		    // stay in definedPropertyNames.
		    propertySerializers.put(curPropertyName, curSerializer);
		}
	}
	
	

	@Override
	public void serializeObject(String forXMLTag, ContentHandler hds,
			LocalBackupItem objectToSerialize, PauserControlleeIF pauser)
			throws SAXException, AbortedException, IOException
	{
		LocalBackupItem serializeItem = objectToSerialize;
		// The element carries no attributes; all data is written as child elements, fixed fields
		// first and then properties.
		hds.startElement("", "", forXMLTag, new AttributesImpl());
		serializeItemFields(hds, serializeItem, pauser);
		serializeProperties(hds, serializeItem, pauser);
		hds.endElement("", "", forXMLTag);
	}
	
	protected void serializeItemFields(ContentHandler hds, LocalBackupItem serializeItem, PauserControlleeIF pauser) throws SAXException, AbortedException, IOException
	{
	    ArrayList<FieldEntry> entries = new ArrayList<FieldEntry>(3);
	    entries.add(new FieldEntry(kIDFieldName, serializeItem.getIDObject()));
	    entries.add(new FieldEntry(kNameFieldName, serializeItem.getName()));
	    CachableObjectHandle<Long, LocalBackupItem> parentHandle = serializeItem.getParentHandle();
	    // Items without a parent handle omit the parent element entirely rather than writing a
	    // placeholder.
	    if (parentHandle != null)
	        entries.add(new FieldEntry(kParentFieldName, parentHandle.getObjectID()));
	    // The operation is stored as its numeric operation number, matching the
	    // IntegerSerializeHandler registered for it.
	    entries.add(new FieldEntry(kOperationFieldName, new Integer(serializeItem.getOperation().getOperationNum())));
	    entries.add(new FieldEntry(kRootNumFieldName, new Integer(serializeItem.getRootNum())));
	    
	    serializeFields(hds, entries, pauser);
	}
	
	@SuppressWarnings("unchecked")
	protected void serializeProperties(ContentHandler hds, LocalBackupItem serializeItem, PauserControlleeIF pauser) throws SAXException, IOException, AbortedException
	{
		// With no registered properties, not even an empty properties element is written.
		if (definedPropertyNames.length == 0)
			return;
		hds.startElement("", "", kPropertiesFieldName, new AttributesImpl());
		for (int curDefinedPropertyNum = 0; curDefinedPropertyNum < definedPropertyNames.length; curDefinedPropertyNum++)
		{
			String curPropertyName = definedPropertyNames[curDefinedPropertyNum];
			Object propertyObject = serializeItem.getProperty(curPropertyName);
			// A property the item lacks is skipped with a debug log; each present one is written
			// under a tag named after the property itself.
			if (propertyObject != null)
			{
				@SuppressWarnings("rawtypes")
				XMLObjectSerializeHandler curSerializer = propertySerializers.get(curPropertyName);
				curSerializer.serializeObject(curPropertyName, hds, propertyObject, pauser);
			}
			else
			{
				Logger.getLogger(getClass()).debug(new DebugLogMessage("No properties found for {0}", new Serializable[]{serializeItem.name}));
			}
		}
		hds.endElement("", "", kPropertiesFieldName);
			
	}
	
}

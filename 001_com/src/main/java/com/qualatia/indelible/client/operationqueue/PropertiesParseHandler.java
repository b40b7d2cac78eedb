/*
 * Builds an XML parse handler for a map of named properties, with one field mapping for each
 * property the given Inventory describes. For each property, its parser class is instantiated
 * reflectively and registered under the property name, both in the mapping array and in the
 * handlers table. The parsed result is the inherited returnValues map.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLObjectParseHandler;
import com.qualatia.util.xmlserial.XMLToObjectHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

class PropertiesParseHandler extends XMLToObjectHandler<HashMap<String, Object>>
{
    /**
     * Holds the parse handler for each property name, filled in step with the mappings array.
     */
    private Hashtable<String, XMLObjectParseHandler<?>>handlers;

    public PropertiesParseHandler(Inventory inventory) {
        handlers = new Hashtable<String, XMLObjectParseHandler<?>>();
        PropertyInfo[] propertyInfo;
        try
        {
            // Failing to read the property list is treated as unrecoverable. Construction stops
            // with an InternalError instead of passing an IOException to the caller.
            propertyInfo = inventory.getPropertyInfo();
        } catch (IOException e)
        {
            throw new InternalError("Got IOException retrieving property info");
        }
        
        XMLFieldParseInfo[] mappings = new XMLFieldParseInfo[propertyInfo.length];
        
        for (int curMappingNum = 0; curMappingNum < mappings.length; curMappingNum++)
        {
            PropertyInfo curPropertyInfo = propertyInfo[curMappingNum];
            String curPropertyName = curPropertyInfo.getPropertyName();
            XMLObjectParseHandler<?>        curParseHandler;
            try
            {
                // Null parameter-type and argument arrays select and invoke the public no-argument
                // constructor. A parser class without one ends in the InternalError below, which
                // names both the class and the property.
                curParseHandler = (XMLObjectParseHandler<?>) curPropertyInfo.getXmlParserClass().getConstructor((Class[])null).newInstance((Object [])null);
            } catch (Exception e)
            {
               throw new InternalError("Got exception " + e.getMessage() + " trying to create parse handler " + curPropertyInfo.getXmlParserClass().getName() + " for property " + curPropertyName);
            }
            mappings[curMappingNum] = new XMLFieldParseInfo(curPropertyName, curParseHandler, false);
            handlers.put(curPropertyName, curParseHandler);
        }
        setMappings(mappings);           
    }

    @Override
    public HashMap<String, Object> getObject()
    {
        return returnValues;
    }

    
}

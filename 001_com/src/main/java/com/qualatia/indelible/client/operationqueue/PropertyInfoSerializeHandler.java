/*
 * Writes a PropertyInfo as a single XML element whose name the caller chooses. Its child elements
 * hold the property name and the fully qualified names of the value class and the handler classes.
 * PropertyInfoParseHandler reads the same child names back, so the constants here define the
 * stored format in both directions.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.XMLObjectSerializeHandler;
import com.qualatia.util.xmlserial.serializers.EncodedStringSerializeHandler;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class PropertyInfoSerializeHandler implements XMLObjectSerializeHandler<PropertyInfo>
{
    /**
     * These are the child element names, and PropertyInfoParseHandler maps the same constants.
     * Changing one changes the format, and documents written with the old name no longer match.
     */
    public static final String kPropertyNameFieldName = "propertyName";
    public static final String kClassNameFieldName = "className";
    public static final String kXMLSerializeHandlerClassNameFieldName = "xmlSerializeHandlerClassName";
    public static final String kXMLParseHandlerClassNameFieldName = "xmlParseHandlerClassName";
    public static final String kMsgPackSerializerClassNameFieldName = "msgPackSerializerClassName";
    public static final String kMsgPackTemplateClassNameFieldName = "msgPackTemplateClassName";

    public void serializeObject(String fieldName, ContentHandler xmlHandler,
            PropertyInfo propertyInfoToSerialize, PauserControlleeIF pauser)
            throws SAXException, AbortedException, IOException
    {
        // Checks for pause or abort once, before the start tag is written. The string serializer
        // below receives the same pauser and makes its own checks for each field.
        if (pauser != null)
        {
            pauser.checkPauseAndAbort();
        }
        xmlHandler.startElement("", "", fieldName, new AttributesImpl());
        // A single string serializer instance is reused for every child field.
        EncodedStringSerializeHandler nameHandler = new EncodedStringSerializeHandler();
        nameHandler.serializeObject(kPropertyNameFieldName, xmlHandler, propertyInfoToSerialize.getPropertyName(), pauser);
        // getName gives the binary class name, which Class.forName in the parse handler accepts
        // back.
        nameHandler.serializeObject(kClassNameFieldName, xmlHandler, propertyInfoToSerialize.getPropertyClass().getName(), pauser);
        nameHandler.serializeObject(kXMLSerializeHandlerClassNameFieldName, xmlHandler, propertyInfoToSerialize.getXmlSerializerClass().getName(), pauser);
        nameHandler.serializeObject(kXMLParseHandlerClassNameFieldName, xmlHandler, propertyInfoToSerialize.getXmlParserClass().getName(), pauser);
        nameHandler.serializeObject(kMsgPackSerializerClassNameFieldName, xmlHandler, propertyInfoToSerialize.getMsgPackSerializerClass().getName(), pauser);
        // Only the template class is optional: it is written when set and left out otherwise. The
        // getName calls above require every other class to be non-null.
        if (propertyInfoToSerialize.getMsgPackTemplateClass() != null)
            nameHandler.serializeObject(kMsgPackTemplateClassNameFieldName, xmlHandler, propertyInfoToSerialize.getMsgPackTemplateClass().getName(), pauser);
        xmlHandler.endElement("", "", fieldName);
    }

}

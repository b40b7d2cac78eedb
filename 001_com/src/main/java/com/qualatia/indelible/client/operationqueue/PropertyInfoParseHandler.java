/*
 * Reads a PropertyInfo back from XML. Six string sub-handlers each collect one child field, keyed
 * by the same constants PropertyInfoSerializeHandler writes. getValue then resolves the collected
 * class names into Class objects and builds a new PropertyInfo. Call getValue or getObject only
 * after the element has been parsed, because they read whatever the sub-handlers hold at that
 * moment. Each call returns a fresh PropertyInfo.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLToObjectHandler;
import com.qualatia.util.xmlserial.parsehandlers.EncodedStringParseHandler;

public class PropertyInfoParseHandler extends XMLToObjectHandler<PropertyInfo>
{
    /**
     * One handler per serialized field. Their values persist between parsing and getValue, so an
     * instance describes one parsed element at a time.
     */
    private EncodedStringParseHandler propertyNameHandler, classNameHandler, serializeHandlerClassNameHandler,
            parseHandlerClassNameHandler, msgPackSerializerClassNameHandler, msgPackTemplateClassNameHandler;

    public PropertyInfoParseHandler()
    {
        propertyNameHandler = new EncodedStringParseHandler();
        classNameHandler = new EncodedStringParseHandler();
        serializeHandlerClassNameHandler = new EncodedStringParseHandler();
        parseHandlerClassNameHandler = new EncodedStringParseHandler();
        msgPackSerializerClassNameHandler = new EncodedStringParseHandler();
        msgPackTemplateClassNameHandler = new EncodedStringParseHandler();
        
        // The field names come from the serializer's constants, so renaming one there changes
        // writing and reading together.
        XMLFieldParseInfo [] mappings = new XMLFieldParseInfo[]{
                new XMLFieldParseInfo(PropertyInfoSerializeHandler.kPropertyNameFieldName, propertyNameHandler, false),
                new XMLFieldParseInfo(PropertyInfoSerializeHandler.kClassNameFieldName, classNameHandler, false),
                new XMLFieldParseInfo(PropertyInfoSerializeHandler.kXMLSerializeHandlerClassNameFieldName, serializeHandlerClassNameHandler, false),
                new XMLFieldParseInfo(PropertyInfoSerializeHandler.kXMLParseHandlerClassNameFieldName, parseHandlerClassNameHandler, false),
                new XMLFieldParseInfo(PropertyInfoSerializeHandler.kMsgPackSerializerClassNameFieldName, msgPackSerializerClassNameHandler, false),
                new XMLFieldParseInfo(PropertyInfoSerializeHandler.kMsgPackTemplateClassNameFieldName, msgPackTemplateClassNameHandler, false)
        };
        setMappings(mappings);
    }

    @Override
    public PropertyInfo getObject()
    {
        return getValue();
    }
    
    public PropertyInfo getValue()
    {
        String propertyName = propertyNameHandler.getValue();
        String className = classNameHandler.getValue();
        String serializeHandlerClassName = serializeHandlerClassNameHandler.getValue();
        String parseHandlerClassName = parseHandlerClassNameHandler.getValue();
        String msgPackSerializerClassName = msgPackSerializerClassNameHandler.getValue();
        String msgPackTemplateClassName = msgPackTemplateClassNameHandler.getValue();
        Class propertyClass;
        Class serializeHandlerClass;
        Class parseHandlerClass;
        Class msgPackSerializerClass;
        Class msgPackTemplateClass;
        try
        {
            // The value class and both XML handler classes are required. A missing name (null) or
            // an unknown name makes Class.forName throw, which ends in the InternalError below.
            propertyClass = Class.forName(className);
            serializeHandlerClass = Class.forName(serializeHandlerClassName);
            parseHandlerClass = Class.forName(parseHandlerClassName);
            // An absent or empty MessagePack serializer name gives null rather than an error, so
            // XML without this field still parses.
            if (msgPackSerializerClassName != null && msgPackSerializerClassName.length() > 0)
                msgPackSerializerClass = Class.forName(msgPackSerializerClassName);
            else
                msgPackSerializerClass = null;
            // The serializer leaves this field out when there is no template class, so an absent
            // or empty value maps back to null, the same default the five-argument PropertyInfo
            // constructor uses.
            if (msgPackTemplateClassName != null && msgPackTemplateClassName.length() > 0)
                msgPackTemplateClass = Class.forName(msgPackTemplateClassName);
            else
                msgPackTemplateClass = null;
        } catch (Exception e)
        {
            // Every lookup failure becomes an InternalError naming only the property, including a
            // NullPointerException from a missing required name. The underlying exception is not
            // kept.
            throw new InternalError("Couldn't get classes for " + propertyName);
        }
        
        PropertyInfo returnInfo = new PropertyInfo(propertyName, propertyClass, serializeHandlerClass, parseHandlerClass, msgPackSerializerClass, msgPackTemplateClass);
        return returnInfo;
    }
}

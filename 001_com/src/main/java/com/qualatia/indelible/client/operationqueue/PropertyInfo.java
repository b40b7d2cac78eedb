/*
 * Describes one named property without setters: the class of its value, plus the classes that
 * serialize and parse it as XML and as MessagePack. PropertyInfoSerializeHandler writes instances
 * to XML by storing each class's name, and PropertyInfoParseHandler turns those names back into
 * Class objects to rebuild an equal description. The type is also Serializable for Java
 * serialization.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.msgpack.MsgPackSerializer;
import com.qualatia.util.xmlserial.XMLObjectParseHandler;
import com.qualatia.util.xmlserial.XMLObjectSerializeHandler;

import java.io.Serializable;

import org.msgpack.template.Template;

public class PropertyInfo implements Serializable
{
    /**
     * This is fixed explicitly so Java serialization does not derive a new value from the class
     * shape. Changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 3240120358129156714L;
    private String                                              propertyName;
    private Class<?>                                            propertyClass;
    private Class<? extends XMLObjectSerializeHandler<?>>       xmlSerializerClass;
    private Class<? extends XMLObjectParseHandler<?>>           xmlParserClass;
    private Class<? extends MsgPackSerializer<?>>               msgPackSerializerClass;
    /**
     * Optional. The five-argument constructor leaves it null, and the XML serializer omits the
     * field when it is null.
     */
    private Class<? extends Template<?>>                        msgPackTemplateClass;

    /**
     * Shorthand for a property with no MessagePack template. It passes null for the template to
     * the full constructor.
     */
    public PropertyInfo(String propertyName, Class<?> propertyClass, 
                        Class<? extends XMLObjectSerializeHandler<?>> xmlSerializerClass,
                        Class<? extends XMLObjectParseHandler<?>> xmlParserClass,
                        Class<? extends MsgPackSerializer<?>> msgPackSerializerClass
                        )
    {
        this(propertyName, propertyClass, xmlSerializerClass, xmlParserClass, msgPackSerializerClass, null);
    }
    
    /**
     * Stores every argument as given, with no null checks. The XML serializer later calls getName
     * on the value class and on the XML serializer, XML parser and MessagePack serializer classes,
     * so those four must be non-null for the info to be written.
     */
    public PropertyInfo(String propertyName, Class<?> propertyClass, 
                        Class<? extends XMLObjectSerializeHandler<?>> xmlSerializerClass,
                        Class<? extends XMLObjectParseHandler<?>> xmlParserClass,
                        Class<? extends MsgPackSerializer<?>> msgPackSerializerClass,
                        Class<? extends Template<?>> msgPackTemplateClass
                        )
    {
        this.propertyName = propertyName;
        this.propertyClass = propertyClass;
        this.xmlSerializerClass = xmlSerializerClass;
        this.xmlParserClass = xmlParserClass;
        this.msgPackSerializerClass = msgPackSerializerClass;
        this.msgPackTemplateClass = msgPackTemplateClass;
    }
    public Class<?> getPropertyClass()
    {
        return propertyClass;
    }
    public String getPropertyName()
    {
        return propertyName;
    }
    public Class<? extends XMLObjectParseHandler<?>> getXmlParserClass()
    {
        return xmlParserClass;
    }

    public Class<? extends XMLObjectSerializeHandler<?>> getXmlSerializerClass()
    {
        return xmlSerializerClass;
    }

    public Class<? extends MsgPackSerializer<?>> getMsgPackSerializerClass()
    {
        return msgPackSerializerClass;
    }

    public Class<? extends Template<?>> getMsgPackTemplateClass()
    {
        return msgPackTemplateClass;
    }
    
}

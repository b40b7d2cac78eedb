package com.qualatia.util.jdk14keycompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.Key;

import org.apache.log4j.Logger;

/**
 * Reads objects that contain keys serialized by an older VM or provider whose key classes have
 * since changed their serialVersionUID. For a key class whose stream UID differs from the local
 * one, the local class description is used, so the key deserializes instead of failing with
 * InvalidClassException. Other classes are read as usual.
 */
public class PublicKeyWorkaroundInputStream extends ObjectInputStream
{
	public PublicKeyWorkaroundInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
	{
		ObjectStreamClass streamDesc = super.readClassDescriptor();
		Class<?> localClass;
		try
		{
			localClass = Class.forName(streamDesc.getName(), false, getClass().getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			return streamDesc;
		}
		if (!Key.class.isAssignableFrom(localClass))
			return streamDesc;
		ObjectStreamClass localDesc = ObjectStreamClass.lookup(localClass);
		if (localDesc != null && localDesc.getSerialVersionUID() != streamDesc.getSerialVersionUID())
		{
			Logger.getLogger(PublicKeyWorkaroundInputStream.class).debug("Using local serialVersionUID for " + streamDesc.getName());
			return localDesc;
		}
		return streamDesc;
	}
}

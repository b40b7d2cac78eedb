package com.qualatia.indelible.client.executor;

import com.qualatia.util.msgpack.ClientFileMetaDataMsgPack;

import java.io.IOException;

import org.msgpack.MessageTypeException;
import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

/**
 * MessagePack template for CompareResultMsgPack. FileInventory registers it for the serializer
 * class of the property. The metadata fields are declared as the abstract ClientFileMetaDataMsgPack,
 * which msgpack can't build a template for, so each is written as nil or as [class name, packed
 * platform metadata] and read back through the named class.
 */
public class CompareResultMsgPackTemplate extends AbstractTemplate<CompareResultMsgPack>
{
	@Override
	public void write(Packer pk, CompareResultMsgPack v, boolean required) throws IOException
	{
		if (v == null)
		{
			if (required)
				throw new MessageTypeException("Attempted to write null");
			pk.writeNil();
			return;
		}
		pk.writeArrayBegin(3);
		pk.write(v.changeStatus);
		writeMetaData(pk, v.primaryMetaData);
		writeMetaData(pk, v.secondaryMetaData);
		pk.writeArrayEnd();
	}

	private void writeMetaData(Packer pk, ClientFileMetaDataMsgPack metaData) throws IOException
	{
		if (metaData == null)
		{
			pk.writeNil();
			return;
		}
		pk.writeArrayBegin(2);
		pk.write(metaData.getClass().getName());
		pk.write(metaData);
		pk.writeArrayEnd();
	}

	@Override
	public CompareResultMsgPack read(Unpacker u, CompareResultMsgPack to, boolean required) throws IOException
	{
		if (!required && u.trySkipNil())
			return null;
		CompareResultMsgPack result = to != null ? to : new CompareResultMsgPack();
		u.readArrayBegin();
		result.changeStatus = u.readInt();
		result.primaryMetaData = readMetaData(u);
		result.secondaryMetaData = readMetaData(u);
		u.readArrayEnd();
		return result;
	}

	private ClientFileMetaDataMsgPack readMetaData(Unpacker u) throws IOException
	{
		if (u.trySkipNil())
			return null;
		u.readArrayBegin();
		String className = u.readString();
		Class<? extends ClientFileMetaDataMsgPack> metaDataClass;
		try
		{
			metaDataClass = Class.forName(className).asSubclass(ClientFileMetaDataMsgPack.class);
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			throw new MessageTypeException("Unknown metadata class " + className);
		}
		ClientFileMetaDataMsgPack metaData = u.read(metaDataClass);
		u.readArrayEnd();
		return metaData;
	}
}

package com.qualatia.util.msgpack;

import com.qualatia.util.ClientFileMetaData;

/**
 * Base of the MessagePack forms of the platform metadata classes (returned by
 * ClientFileMetaData.getMDMsgPack()). Each subclass packs its own fields and rebuilds its own
 * metadata class.
 */
public abstract class ClientFileMetaDataMsgPack implements MsgPackSerializer<ClientFileMetaData>
{
	@Override
	public abstract ClientFileMetaData getObject();
}

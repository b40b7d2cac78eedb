/*
 * Flat MessagePack form of CompareResult: the status is stored as its integer value, and each
 * side's metadata in its own MessagePack form. A null side stays null in both directions.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.msgpack.ClientFileMetaDataMsgPack;
import com.qualatia.util.msgpack.MsgPackSerializer;

import org.msgpack.annotation.Message;

@Message
public class CompareResultMsgPack implements MsgPackSerializer<CompareResult> {

	public int changeStatus;
	public ClientFileMetaDataMsgPack primaryMetaData, secondaryMetaData;
	/**
	 * The no-argument constructor lets the MessagePack library create an instance before it fills
	 * the public fields.
	 */
	public CompareResultMsgPack()
	{
		
	}
	
	public CompareResultMsgPack(CompareResult compareResult)
	{
		changeStatus = compareResult.getChangeStatus().getValue();
		ClientFileMetaData origPrimaryMetaData = compareResult.getPrimaryMetaData();
		if (origPrimaryMetaData != null)
			primaryMetaData = origPrimaryMetaData.getMDMsgPack();
		else
			primaryMetaData = null;
		ClientFileMetaData origSecondaryMetaData = compareResult.getSecondaryMetaData();
		if (origSecondaryMetaData != null)
			secondaryMetaData = origSecondaryMetaData.getMDMsgPack();
		else
			secondaryMetaData = null;
	}
	
	public CompareResult getObject()
	{
		// An integer with no matching constant produces a null status.
		return new CompareResult(CompareResult.ChangeStatus.fromValue(changeStatus),
				primaryMetaData != null ? primaryMetaData.getObject() : null,
				secondaryMetaData != null ? secondaryMetaData.getObject() : null);
	}
}

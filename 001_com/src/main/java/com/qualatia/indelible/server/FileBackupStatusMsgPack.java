/*
 * MessagePack form of FileBackupStatus. It keeps only the status number in a public field, and
 * getObject maps that number back through FileBackupStatus.getStatusForNum.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.msgpack.MsgPackSerializer;

import org.msgpack.annotation.Message;

@Message
public class FileBackupStatusMsgPack implements MsgPackSerializer<FileBackupStatus>
{
	public int operationNum;
	
	public FileBackupStatusMsgPack()
	{
		super();
	}
	
	public FileBackupStatusMsgPack(FileBackupStatus status)
	{
		operationNum = status.getOperationNum();
	}

	@Override
	public FileBackupStatus getObject() {
		return FileBackupStatus.getStatusForNum(operationNum);
	}

}

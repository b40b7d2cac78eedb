/*
 * An unchecked exception carrying the scanner restart point at which a queue was full, so a caller
 * can resume scanning from that path.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.ScannerRestartInfo;

public class QueueFullException extends RuntimeException
{
	static final long serialVersionUID = -4561069283191755804L;
	private ScannerRestartInfo pathQueueFullAt;

	public QueueFullException(ScannerRestartInfo inPathQueueFullAt)
	{
		pathQueueFullAt = inPathQueueFullAt;
	}

	@Override
	public String toString()
	{
		// This dereferences the restart info, so a null one makes toString throw.
		return "Queue full at file " + pathQueueFullAt.getPathToStartFrom();
	}

	public ScannerRestartInfo getPathQueueFullAt()
	{
		return pathQueueFullAt;
	}

}

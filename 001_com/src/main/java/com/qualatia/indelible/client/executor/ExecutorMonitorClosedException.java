/*
 * IOException that ExecutorMonitorImpl.getStatus throws after the monitor has been closed.
 */
package com.qualatia.indelible.client.executor;

import java.io.IOException;

public class ExecutorMonitorClosedException extends IOException
{
	private static final long serialVersionUID = 4112076282211916158L;
    
}

/*
 * Receiver that updates its own state from a log message.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.util.logging.LogMessage;

public interface LogMessageTarget 
{
	public void updateFromMessage(LogMessage message);
}

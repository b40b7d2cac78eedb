/*
 * Debug log message whose text comes from key "Executor.10" in the executor's log-message bundle,
 * with the given server name as its only argument.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.logging.DebugLogMessage;

import java.io.Serializable;

class BindingServerMsg extends DebugLogMessage
{
	private static final long serialVersionUID = 280997841265253520L;

	BindingServerMsg(String serverName)
	{
		super("com.qualatia.indelible.client.executor.logMessages", "Executor.10", new Serializable[]{serverName});
	}
}

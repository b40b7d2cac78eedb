/*
 * Fixed debug log message with no arguments, naming the executor logMessages bundle and key
 * Executor.6 for its text.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.logging.DebugLogMessage;

import java.io.Serializable;

class SettingUpExecutionEngineMsg extends DebugLogMessage
{
	private static final long serialVersionUID = 2301241232343616452L;

	SettingUpExecutionEngineMsg()
	{
		super("com.qualatia.indelible.client.executor.logMessages", "Executor.6", new Serializable [] {});
	}
}

/*
 * Fixed debug log message with an empty argument array, pointing at key Executor.12 in the
 * executor logMessages bundle.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.logging.DebugLogMessage;

import java.io.Serializable;

class StartingExecutionEngineMsg extends DebugLogMessage
{
	private static final long serialVersionUID = -7927768395175211351L;

	StartingExecutionEngineMsg()
	{
		super("com.qualatia.indelible.client.executor.logMessages", "Executor.12", new Serializable [] {});
	}
}
